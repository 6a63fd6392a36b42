/*
 * Keeps one encoded row for a RowCursor owner and moves bytes between that row and the owner's
 * page buffer. Column values are encoded by KeyElement codecs into rowBytes, with rowPos as the
 * write end, markerPos as the end of the fixed part and writtenCount as the number of columns
 * written. The same cursor compares that key with stored rows (compareKey, matchesField,
 * validateRow), using caseless and mixed single/two-byte text matching whose state lives in
 * charState, upperCharState and pendingByte between calls. Navigation, row counts, key allocation
 * and row closing are routed to the owner, and the flag bits set by cache, close and uncache
 * decide whether close really releases anything.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;

/**
 * Subclass of Cursor whose rowBytes hold the row being built or compared, while the inherited
 * buffer points into stored page data.
 */
class CachedRowCursor extends Cursor {
    DataStoreConnection connection;
    StorageDataSet storage;
    /**
     * RowCursor that created this cursor; descriptor, store, size, position and key allocation all
     * come from it.
     */
    RowCursor owner;
    /**
     * High byte of a two-byte data character left over when the data ran out mid-character;
     * readChar mode 3 joins it with the next byte.
     */
    private byte pendingByte;
    /**
     * Left true by reset(true) in validateRow; matchesField then calls reset(false) before its own
     * text compare.
     */
    private boolean ignoreCase;
    /**
     * State of the data side in matchesString: -1 reads single bytes, 0 reads two-byte characters,
     * 1 means pendingByte holds a high byte still to be joined.
     */
    private int upperCharState;
    /**
     * State of the key side in matchesString: -1 reads single bytes, 0 reads two-byte characters
     * after a 0xFF byte.
     */
    private int charState;
    /**
     * When non-null, updateBlobOffsets does nothing and writeRow builds its packed row into this
     * page's bytes.
     */
    RowPage blobs;
    int fieldCount;
    int pendingCount2;
    int lastIndex;
    Packer packer;
    private int mark;
    /**
     * Value of matchOffset before the latest compareKey call.
     */
    int previousMatchOffset;
    /**
     * Position in rowBytes where the latest compareKey stopped; at the first differing byte, or at
     * the clipped end when all bytes matched.
     */
    int matchOffset;
    
    /**
     * Passes the writer on to the owner's cursor and valueCursor as well, but only when this
     * cursor is neither of them, so a call made on one of those two does not reach the other.
     */
    final void attachReader(final IndexInfo writer) {
        super.attachReader(writer);
        if (this.owner != null) {
            if (this.owner.cursor != this && this.owner.valueCursor != this) {
                this.owner.cursor.attachReader(writer);
                this.owner.valueCursor.attachReader(writer);
            }
        }
    }
    
    CachedRowCursor getSourceCursor() {
        return this;
    }
    
    /**
     * Estimates bytes per row: the owner's sourceOrdinal (plus the reader store's, if a reader is
     * set) times the block length, divided by the row count. For example (3 + 1) * 4096 / 8 =
     * 2048; with rowSize 3000 the result is 3000, since rowSize is the floor.
     */
    final int getFixedRowSize() throws DataSetException {
        long total = ((BaseKey)this.owner).sourceOrdinal;
        int size = this.owner.getSize();
        // An empty owner counts as one row so the division below never divides by zero.
        if (size < 1) {
            size = 1;
        }
        if (super.reader != null) {
            total += (long)((BaseKey)super.reader.getStore()).sourceOrdinal;
        }
        total = total * this.owner.store.getBlockLength() / size;
        return (total < super.rowSize) ? super.rowSize : ((int)total);
    }
    
    /**
     * Clears bits 0x2 and 0x10 so that the close call below takes the full path through
     * super.close; a DataSetException from that close is dropped.
     */
    public final void uncache() {
        super.flags &= ~0x2;
        if ((super.flags & 0x10) != 0x0) {
            super.flags &= ~0x10;
        }
        if (this.owner.descriptor != null) {
            try {
                this.close();
            }
            catch (DataSetException ex) {}
        }
    }
    
    /**
     * Sets bits 0x2 and 0x8; while both are set, close only marks bit 0x10 and leaves the cursor
     * open.
     */
    public final void cache() {
        super.flags |= 0xA;
    }
    
    /**
     * True only when the owner has a descriptor, close was called while cached (bit 0x10), and the
     * owner's openCount is zero.
     */
    public final boolean canReuse() throws DataSetException {
        if (this.owner.descriptor != null && (super.flags & 0x10) != 0x0 && this.owner.openCount == 0) {
            return true;
        }
        return false;
    }
    
    CachedRowCursor requireSource() throws DataSetException {
        return this;
    }
    
    /**
     * With bits 0x8 and 0x2 both set, close only records bit 0x10 and returns without releasing
     * anything; with bit 0x2 clear it closes the cursor and then the storage.
     */
    public final void close() throws DataSetException {
        if ((super.flags & 0x8) != 0x0 && (super.flags & 0x2) != 0x0) {
            super.flags |= 0x10;
        }
        if ((super.flags & 0x2) == 0x0) {
            super.close();
            if (this.storage != null) {
                // The storage DataSet is closed only when the owner has a tableRef and bit 0x1 is
                // clear; in every other case the owner's closeRow is called instead.
                if (this.owner.tableRef != null && (super.flags & 0x1) == 0x0) {
                    ((DataSet)this.storage).close();
                }
                else {
                    this.owner.closeRow();
                }
            }
        }
    }
    
    /**
     * Starts a new row at offset 0 and writes the owner's next key there, passing count on to
     * writeLongAt.
     */
    public final void allocateRow(final int count) throws DataSetException {
        super.rowPos = 0;
        this.writeLongAt(this.owner.nextKey(), 0, count);
    }
    
    /**
     * The unique argument is not consulted; the result is the same cloned column array as
     * cloneColumns.
     */
    Column[] getUniqueColumns(final boolean unique) throws DataSetException {
        return this.storage.cloneColumns();
    }
    
    public Column[] cloneColumns() throws DataSetException {
        return this.storage.cloneColumns();
    }
    
    public Column[] getColumns() throws DataSetException {
        return this.owner.descriptor.columns;
    }
    
    final int getColumnOffset() {
        return super.columnBase;
    }
    
    /**
     * Columns are written in order, so any index below writtenCount has a value in rowBytes.
     */
    boolean isColumnSet(final int column) {
        return column < super.writtenCount;
    }
    
    /**
     * Walks every column of the buffered row from columnBase and, for each field whose element's
     * isNullAt test holds, passes the row key, column index and blob length to
     * reader.writeBlobRef.
     */
    final void updateBlobOffsets() throws DataSetException {
        if (this.blobs != null) {
            return;
        }
        int offset;
        // Table rows start with the row id and a 2-byte status, so the columns begin at overhead +
        // 2; other rows begin at 0.
        if (super.table) {
            offset = super.buffer.getOverhead() + 2;
        }
        else {
            offset = 0;
        }
        for (int length = super.elements.length, i = super.columnBase; i < length; ++i) {
            // selectColumn positions the buffer on the field and returns its length, which moves
            // offset to the next field.
            offset += super.elements[i].selectColumn(offset);
            if (super.elements[i].isNullAt(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset)) {
                final int blobLength = Packer.getBlobLength(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset);
                super.reader.writeBlobRef(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset, this.readRowKey(0), i, blobLength);
            }
        }
    }
    
    /**
     * Bit 0x8 of options sets modified, which makes validateRow compare text through
     * matchesString. A pendingCount of -1 is kept as is; any other value is shifted by columnBase,
     * so 2 with columnBase 1 is stored as 3, and validateRow compares it against each element's
     * typeCode.
     */
    final void setBlobFlag(final int options, final int pendingCount) {
        super.modified = ((options & 0x8) != 0x0);
        if (pendingCount == -1) {
            super.pendingCount = -1;
        }
        else {
            super.pendingCount = pendingCount + super.columnBase;
        }
    }
    
    /**
     * Rebuilds the buffered row into blobs.bytes: the header is copied, the status is replaced by
     * blobs.status, unchanged columns are copied byte for byte and changed RowVariants are
     * re-encoded. Each column's new start is recorded in its element's columnIndex. streamed is
     * true, with streamOffset set to the row key, only for the length of this method.
     */
    final void writeRow() throws DataSetException {
        super.streamed = true;
        super.streamOffset = this.readRowKey(0);
        final int length = this.blobs.variants.length;
        final int header = super.buffer.getOverhead();
        int offset = header + 2;
        // Copies the row id and the 2-byte status in one step; the status is overwritten on the
        // next line.
        System.arraycopy(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset, this.blobs.bytes, 0, offset);
        Packer.packShort(this.blobs.bytes, header, this.blobs.status);
        this.blobs.length = offset;
        for (int i = 0; i < length; ++i) {
            final int fieldLength = super.elements[super.columnBase + i].selectColumn(offset);
            final RowVariant rowVariant = this.blobs.variants[i];
            super.elements[super.columnBase + i].columnIndex = this.blobs.length;
            // The start of every eighth column from column 8 onwards goes into groupOffsets;
            // column 8 uses slot 1 and column 16 uses slot 2.
            if (i > 7 && (i & 0x7) == 0x0) {
                super.groupOffsets[i >> 3] = this.blobs.length;
            }
            if (!rowVariant.changed) {
                // After selectColumn, the buffer offset is taken as the start of this field.
                System.arraycopy(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset, this.blobs.bytes, this.blobs.length, fieldLength);
                this.blobs.length += fieldLength;
            }
            else {
                // A changed column whose stored field passes isNullAt first has its old blob
                // reference handed to the reader, before the new value is written over it.
                if (super.elements[super.columnBase + i].isNullAt(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset)) {
                    final int blobLength = Packer.getBlobLength(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset);
                    super.reader.writeBlobRef(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset, super.streamOffset, super.columnBase + i, blobLength);
                }
                this.blobs.length += super.elements[super.columnBase + i].writeValue(this.blobs.bytes, this.blobs.length, rowVariant);
            }
            offset += fieldLength;
        }
        // Rows with more than eight columns get the group offset table appended, and
        // writeGroupOffsets returns the new total length.
        if (length > 7) {
            this.blobs.length = this.writeGroupOffsets(this.blobs.bytes, this.blobs.length);
        }
        super.streamed = false;
    }
    
    /**
     * Stream values (type 12) are equal only when both refer to the same InputStream object; all
     * other types use Variant.equals.
     */
    private final boolean sameValue(final Variant first, final Variant second) {
        if (first.getType() == 12) {
            return first.getInputStream() == second.getInputStream();
        }
        return first.equals(second);
    }
    
    final void clearMark() {
        this.mark = 0;
    }
    
    final int getMark() {
        return this.mark;
    }
    
    final void setMark(final int mark) {
        this.mark = mark;
    }
    
    /**
     * Takes a complete encoded row: both rowPos and markerPos move to its end, and every element
     * counts as written.
     */
    final void loadRow(final byte[] bytes) {
        System.arraycopy(bytes, 0, super.rowBytes, 0, bytes.length);
        super.rowPos = bytes.length;
        super.markerPos = bytes.length;
        super.writtenCount = super.elements.length;
    }
    
    /**
     * After the copy, markerPos is moved back to the header start and the last two columns are
     * dropped from the written count.
     */
    final void copyFromCursor(final CachedRowCursor cachedRowCursor) {
        this.copyRowFrom(cachedRowCursor, true);
        super.markerPos = RecordBuffer.getHeaderStart(super.rowBytes, super.rowPos);
        super.writtenCount -= 2;
    }
    
    /**
     * Writes the int at the header start that RecordBuffer finds from rowBytes and rowPos.
     */
    final void writeInt(final int value) throws DataSetException {
        Packer.packInt(super.rowBytes, RecordBuffer.getHeaderStart(super.rowBytes, super.rowPos), value);
    }
    
    /**
     * Closes the buffer's current field, then reads the 4-byte int at the buffer's offset.
     */
    final int readInt() {
        super.buffer.close();
        final int offset = ((RowBuffer)super.buffer).offset;
        return Packer.unpackInt(((RowBuffer)super.buffer).data, offset);
    }
    
    /**
     * Adds one to a stored count. With current set, the count is at the buffer's current offset;
     * otherwise it is the field of the second-to-last element. A negative count is left unchanged
     * and false is returned. When a listener is given, the increment is logged before the bytes
     * change.
     */
    final boolean incrementRefCount(final IndexListener tx, final RecordBlock recordBlock, final boolean current) throws DataSetException {
        int offset;
        if (current) {
            super.buffer.close();
            offset = ((RowBuffer)super.buffer).offset;
        }
        else {
            final int column = super.elements.length - 2;
            this.bumpGeneration();
            final int fieldOffset = this.getFieldOffset(column);
            super.buffer.seekRelative(0, 0);
            offset = fieldOffset + ((RowBuffer)super.buffer).offset;
        }
        final int count = Packer.unpackInt(((RowBuffer)super.buffer).data, offset);
        if (count < 0) {
            return false;
        }
        if (tx != null) {
            tx.txLog.logIncInt(recordBlock.block, offset, 1);
        }
        Packer.packInt(((RowBuffer)super.buffer).data, offset, count + 1);
        return true;
    }
    
    final void onReset() {
    }
    
    /**
     * Length of a column's field: the distance from its start to the end of the buffer after
     * seeking to it.
     */
    final int computeFieldLength(final int column) throws DataSetException {
        super.buffer.seekRelative(this.getFieldOffset(column), 1);
        return super.buffer.getEnd() - ((RowBuffer)super.buffer).offset;
    }
    
    /**
     * Seeks to the column's field and lets the BlobStream load its data from the buffer in the
     * given mode.
     */
    final void readBlob(final int column, final BlobStream blobStream, final int mode) {
        this.bumpGeneration();
        super.buffer.seekRelative(this.getFieldOffset(column), 1);
        blobStream.loadBlock(super.buffer, mode);
    }
    
    /**
     * Writes only up to markerPos, so bytes between markerPos and rowPos are left out.
     */
    final void writeTo(final BlobOutputStream blobOutputStream) throws java.io.IOException {
        blobOutputStream.write(super.rowBytes, 0, super.markerPos);
    }
    
    /**
     * Clears both character states and the pending byte. It always returns true, so validateRow
     * can call it inside an && test just before matchesString.
     */
    private boolean reset(final boolean ignoreCase) {
        this.charState = -1;
        this.upperCharState = -1;
        this.ignoreCase = ignoreCase;
        this.pendingByte = 0;
        return true;
    }
    
    // mode 1: one byte, mode 2: two bytes big-endian, mode 3: pending high byte plus one byte
    private char readChar(final byte[] bytes, int pos, final int mode) {
        // pos is a local copy, so callers move their own index on by the number of bytes read; for
        // example bytes 0x01 0x41 in mode 2 give the character 0x0141.
        char c = '\0';
        switch (mode) {
            case 1: {
                c = (char)(bytes[pos++] & 0xFF);
                break;
            }
            case 2: {
                c = (char)(((char)(bytes[pos++] & 0xFF) << 8 | (char)bytes[pos++] & 0xFF));
                break;
            }
            case 3: {
                c = (char)(((char)(this.pendingByte & 0xFF) << 8 | (char)bytes[pos] & 0xFF));
                break;
            }
        }
        return c;
    }
    
    /**
     * Both positions point one byte before the first byte to compare, because every branch
     * pre-increments them. The result is true when the first length bytes match under one of three
     * rules chosen by caseless and storeType.
     */
    private final boolean matchesString(final boolean caseless, final byte[] data, int dataPos, final byte[] key, int keyPos, final int length) {
        // Caseless ASCII compare: bytes 97 to 122 ('a' to 'z') lose bit 0x20 before they are
        // compared, so 'a' (97) becomes 65 and matches 'A'.
        if (caseless) {
            int remaining = length + 1;
            while (--remaining > 0) {
                if (key[++keyPos] != data[++dataPos]) {
                    byte keyByte = key[keyPos];
                    if (keyByte >= 97 && keyByte <= 122) {
                        keyByte &= ~0x20;
                    }
                    byte dataByte = data[dataPos];
                    if (dataByte >= 97 && dataByte <= 122) {
                        dataByte &= ~0x20;
                    }
                    if (keyByte != dataByte) {
                        return false;
                    }
                }
            }
        }
        else if (super.storeType == -16377) {
            int remaining = length + 1;
            while (--remaining > 0) {
                if (key[++keyPos] != data[++dataPos]) {
                    if (key[keyPos] == 0) {
                        if (key[keyPos + 1] == 0) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        else {
            // a 0xFF byte switches from single-byte to two-byte characters
            int keyStart = ++keyPos;
            int dataStart = ++dataPos;
            // Character compare that stops when either side has used up length bytes; both states
            // carry over from earlier calls until reset is called.
            while (keyPos - keyStart < length && dataPos - dataStart < length) {
                char keyChar = '\0';
                char dataChar = '\0';
                switch (this.charState) {
                    case -1: {
                        // A 0xFF key byte switches the key to two-byte characters; if fewer than
                        // two bytes remain after it, the compare ends as a match.
                        if (key[keyPos] == -1) {
                            ++keyPos;
                            if (keyPos - keyStart < length - 1) {
                                keyChar = this.readChar(key, keyPos, 2);
                                keyPos += 2;
                                this.charState = 0;
                                break;
                            }
                            return true;
                        }
                        else {
                            keyChar = this.readChar(key, keyPos++, 1);
                            break;
                        }
                    }
                    case 0: {
                        if (keyPos - keyStart < length - 1) {
                            keyChar = this.readChar(key, keyPos, 2);
                            keyPos += 2;
                            break;
                        }
                        return true;
                    }
                }
                switch (this.upperCharState) {
                    case -1: {
                        if (data[dataPos] == -1) {
                            // A single-byte key character cannot match data that has switched to
                            // two-byte characters, and the same holds the other way round below.
                            if (keyChar < '\u00ff') {
                                return false;
                            }
                            ++dataPos;
                            if (dataPos - dataStart < length - 1) {
                                dataChar = this.readChar(data, dataPos, 2);
                                dataPos += 2;
                                this.upperCharState = 0;
                                break;
                            }
                            // Exactly one data byte is left after the marker: it is saved as
                            // pendingByte and state 1 is set, so the next call can finish the
                            // character.
                            if (dataPos - dataStart == length - 1) {
                                this.pendingByte = data[dataPos];
                                this.upperCharState = 1;
                                return true;
                            }
                            this.upperCharState = 0;
                            return true;
                        }
                        else {
                            if (keyChar >= '\u00ff') {
                                return false;
                            }
                            dataChar = this.readChar(data, dataPos++, 1);
                            break;
                        }
                    }
                    case 0: {
                        if (keyChar < '\u00ff') {
                            return false;
                        }
                        if (dataPos - dataStart < length - 1) {
                            dataChar = this.readChar(data, dataPos, 2);
                            dataPos += 2;
                            break;
                        }
                        this.pendingByte = data[dataPos];
                        this.upperCharState = 1;
                        return true;
                    }
                    // Joins the high byte saved by an earlier call with the next data byte, then
                    // returns to two-byte reading.
                    case 1: {
                        if (keyChar < '\u00ff') {
                            return false;
                        }
                        dataChar = this.readChar(data, dataPos++, 3);
                        this.upperCharState = 0;
                        break;
                    }
                }
                // Characters match when they are equal or when Character.toUpperCase makes them
                // equal.
                if (keyChar != dataChar) {
                    if (Character.toUpperCase(keyChar) != Character.toUpperCase(dataChar)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Compares a column of the buffered row with key bytes. String columns under textCompare go to
     * matchesString, caseless when the codec's flags have bit 0x4; all other columns need all
     * length bytes to be equal.
     */
    final boolean matchesField(final KeyElement columnCodec, final int column, final byte[] key, int keyPos, int length, final boolean textCompare) {
        super.buffer.seekRelative(this.getFieldOffset(column), length);
        final byte[] data = ((RowBuffer)super.buffer).data;
        int dataPos = ((RowBuffer)super.buffer).offset;
        if (columnCodec.isStringType() && textCompare) {
            // State is reset only when validateRow's reset(true) left ignoreCase set; otherwise
            // character state carries over from the previous call.
            if (this.ignoreCase) {
                this.reset(false);
            }
            return this.matchesString((columnCodec.flags & 0x4) != 0x0, data, dataPos - 1, key, keyPos - 1, length);
        }
        ++length;
        --dataPos;
        --keyPos;
        while (--length > 0) {
            if (data[++dataPos] != key[++keyPos]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks whether the stored row at data[offset] holds, for every column in indexes, the value
     * encoded in that element. The result is 0 on a match and -1 on the first mismatch. Blob-form
     * fields are checked in a second pass through the reader.
     */
    final int validateRow(final byte[] data, int offset, final int groupEnd) throws DataSetException {
        int unused = 0;
        int blobOffset = -1;
        int firstBlob = -1;
        final int start = offset;
        int blobColumn = 0;
        if (super.table) {
            // Table rows skip a header of 1 + (low five bits of the first byte) bytes, plus the
            // 2-byte status.
            offset += 1 + (data[offset] & 0x1F) + 2;
        }
        int fieldStart = offset;
        int column = 0;
        for (int i = 0; i < super.indexes.length; ++i) {
            final int index = super.indexes[i];
            final KeyElement columnCodec = super.elements[index + super.columnBase];
            if (index > 0) {
                // For a column at least eight past the current one, the walk jumps ahead using the
                // group table, which is stored backwards from groupEnd at 2 bytes per group of
                // eight. For index 19: column becomes 16, the big-endian offset is read at
                // groupEnd - 4, and the walk then moves from 16 to 19.
                if (super.table && index > 7 && index > column + 7) {
                    column = (index & ~7);
                    int pos = groupEnd - (column >> 2);
                    final int high = (data[pos] & 0xFF) << 8;
                    pos++;
                    offset = (high | data[pos] & 0xFF) + start;
                }
                for (; column < index; ++column) {
                    offset += super.elements[column + super.columnBase].getValueLength(data, offset);
                }
            }
            final int elementIndex = index + super.columnBase;
            final int type = columnCodec.readByte(data, offset);
            // The stored type byte must equal headerType, or equal it once masked with 0x78, or
            // the element's typeCode must equal pendingCount.
            if (columnCodec.headerType != type && columnCodec.typeCode != super.pendingCount && columnCodec.headerType != (type & 0x78)) {
                return -1;
            }
            // Fields whose masked type is 0x8 are blob form. Their length must equal dataEnd
            // unless typeCode equals pendingCount, in which case a longer blob is allowed. The
            // first such field's position is saved for the second pass.
            if ((type & 0x78) == 0x8) {
                final int blobLength = Packer.getBlobLength(data, offset);
                if (blobLength != columnCodec.dataEnd) {
                    if (columnCodec.typeCode != super.pendingCount) {
                        return -1;
                    }
                    if (blobLength < columnCodec.dataEnd) {
                        return -1;
                    }
                }
                if (firstBlob == -1) {
                    firstBlob = i;
                    blobOffset = offset;
                }
            }
            else {
                int remaining = columnCodec.dataEnd;
                int keyPos = columnCodec.dataStart - 1;
                final byte[] keyBytes = columnCodec.buffer;
                int dataLength;
                int pos;
                // Type 16 carries a 3-byte length after the type byte; types 0 and 144 take the
                // expected length; every other type keeps its length in the low five bits of the
                // type byte. pos ends one byte before the data because of the pre-increment loops.
                if (type == 16) {
                    dataLength = Packer.unpackInt24(data, offset);
                    pos = offset + 3 - 1;
                }
                else if (type == 0) {
                    dataLength = remaining;
                    pos = offset;
                }
                else if (type == 144) {
                    dataLength = remaining;
                    pos = offset - 1;
                }
                else {
                    dataLength = (data[offset] & 0x1F);
                    pos = offset;
                }
                if (columnCodec.isStringType()) {
                    // A stored string must have the expected length, unless typeCode equals
                    // pendingCount and the stored string is at least as long, so a prefix match is
                    // accepted.
                    if (dataLength != remaining && (columnCodec.typeCode != super.pendingCount || remaining > dataLength)) {
                        return -1;
                    }
                    // With modified set, text goes through matchesString with fresh state; without
                    // it, the bytes must equal those in rowBytes starting at the element's
                    // dataStart.
                    if (columnCodec.isStringType() && super.modified) {
                        if (this.reset(true) && !this.matchesString((columnCodec.flags & 0x4) != 0x0, data, pos, super.rowBytes, keyPos, remaining)) {
                            return -1;
                        }
                    }
                    else {
                        ++remaining;
                        while (--remaining > 0) {
                            if (data[++pos] != super.rowBytes[++keyPos]) {
                                return -1;
                            }
                        }
                    }
                }
                else {
                    if (dataLength != remaining) {
                        return -1;
                    }
                    ++remaining;
                    while (--remaining > 0) {
                        if (data[++pos] != keyBytes[++keyPos]) {
                            return -1;
                        }
                    }
                }
            }
        }
        // Second pass over the blob-form columns, starting from the first one found and walking
        // fields in the same way as the first pass.
        if (firstBlob != -1) {
            int pos = blobOffset;
            final long key = this.readKey(data, start);
            int groupColumn = super.indexes[firstBlob];
            for (int i = firstBlob; i < super.indexes.length; ++i) {
                final int index = super.indexes[i];
                final KeyElement columnCodec = super.elements[index + super.columnBase];
                if (i > firstBlob) {
                    if (super.table && index > 7 && index > groupColumn + 7) {
                        groupColumn = (index & ~7);
                        int groupPos = groupEnd - (groupColumn >> 2);
                        final int high = (data[groupPos] & 0xFF) << 8;
                        groupPos++;
                        pos = (high | data[groupPos] & 0xFF) + start;
                    }
                    for (; groupColumn < index; ++groupColumn) {
                        pos += super.elements[groupColumn + super.columnBase].getValueLength(data, pos);
                    }
                }
                final int elementIndex = index + super.columnBase;
                final byte type = data[pos];
                if ((type & 0x78) == 0x8) {
                    long address;
                    int matchColumn;
                    // Type 12 keeps a blob id inline in the field; other blob types are identified
                    // by the row key and element index, and the reader compares the blob's content
                    // with the element's key bytes.
                    if (type == 12) {
                        address = Packer.readBlobId(data, pos);
                        matchColumn = -1;
                    }
                    else {
                        address = key;
                        matchColumn = elementIndex;
                    }
                    if (!super.reader.matchesBlob(columnCodec, columnCodec.buffer, columnCodec.dataStart, columnCodec.dataEnd, address, matchColumn, super.modified)) {
                        return -1;
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Compares rowBytes from start with the key, stopping at markerPos. If the row byte is greater
     * (unsigned) it returns 2, and if smaller 257; for example 0x80 against 0x7F gives 128 - 127 >
     * 0, so 2. When all compared bytes are equal it returns 768 if the range ran past markerPos on
     * a partial row, and 513 otherwise.
     */
    final int compareKey(final int start, final byte[] key, int keyPos, final int length) {
        this.previousMatchOffset = this.matchOffset;
        this.matchOffset = start;
        int end = this.matchOffset + length;
        if (end > super.markerPos) {
            end = super.markerPos;
        }
        while (this.matchOffset < end) {
            if (super.rowBytes[this.matchOffset] != key[keyPos]) {
                if ((super.rowBytes[this.matchOffset] & 0xFF) - (key[keyPos] & 0xFF) > 0) {
                    return 2;
                }
                return 257;
            }
            ++this.matchOffset;
            ++keyPos;
        }
        if (start + length > super.markerPos && super.writtenCount < super.fixedCount) {
            return 768;
        }
        return 513;
    }
    
    /**
     * Call before a new round of compareKey so the two offsets do not hold positions from an
     * earlier key.
     */
    final void resetCompare() {
        this.previousMatchOffset = 0;
        this.matchOffset = 0;
    }
    
    /**
     * The row becomes just the packed id, with rowPos and markerPos at its end and one column
     * counted.
     */
    final void setRowId(final long rowId) throws DataSetException {
        super.rowPos = Packer.packLong(super.rowBytes, 0, rowId);
        super.markerPos = super.rowPos;
        super.writtenCount = 1;
    }
    
    /**
     * Builds a key from the given columns of another cursor, reading each value at that cursor's
     * recorded columnIndex. Values are re-encoded by this cursor's elements in order.
     */
    final void copyColumns(final CachedRowCursor cachedRowCursor, final int[] columns) throws DataSetException {
        final byte[] source = ((Cursor)cachedRowCursor).rowBytes;
        final int base = 0;
        super.writtenCount = columns.length;
        super.rowPos = 0;
        for (int i = 0; i < super.writtenCount; ++i) {
            final int column = columns[i];
            final KeyElement columnCodec = cachedRowCursor.elements[column + cachedRowCursor.columnBase];
            super.rowPos += super.elements[i].copyValue(columnCodec, source, base + columnCodec.columnIndex, true, super.rowBytes, super.rowPos);
        }
        // When there is room for another fixed column, 4 bytes are skipped for it and it is
        // counted as written, without anything being written there.
        if (super.writtenCount + 1 < super.fixedCount) {
            ++super.writtenCount;
            super.rowPos += 4;
        }
        super.markerPos = super.rowPos;
        // The source header is 1 + (low five bits of its first byte) bytes; for a first byte of
        // 0x03 that is 4 bytes. It is appended with a copy of its first byte after it, 5 bytes in
        // all.
        final int headerLength = (source[0] & 0x1F) + 1;
        System.arraycopy(source, 0, super.rowBytes, super.rowPos, headerLength);
        super.rowBytes[super.rowPos + headerLength] = super.rowBytes[super.rowPos];
        super.rowPos += headerLength + 1;
        if (super.writtenCount < super.fixedCount) {
            ++super.writtenCount;
            super.markerPos = super.rowPos;
        }
    }
    
    /**
     * writeRowTo returns the end position, which becomes both the write end and the end of the
     * fixed part.
     */
    final void copyColumnsFrom(final CachedRowCursor cachedRowCursor, final int[] columns) throws DataSetException {
        super.rowPos = this.writeRowTo(cachedRowCursor, columns, columns.length, 0, true, super.rowBytes, 0);
        super.markerPos = super.rowPos;
    }
    
    /**
     * Copies the other cursor's position, marker and count, and only its first rowPos bytes.
     */
    final void copyRow2(final CachedRowCursor cachedRowCursor) {
        super.rowPos = ((Cursor)cachedRowCursor).rowPos;
        super.markerPos = cachedRowCursor.markerPos;
        super.writtenCount = ((Cursor)cachedRowCursor).writtenCount;
        System.arraycopy(((Cursor)cachedRowCursor).rowBytes, 0, super.rowBytes, 0, super.rowPos);
    }
    
    /**
     * rowPos moves by advance, which may differ from the number of bytes copied.
     */
    final void writeBytes(final byte[] bytes, final int offset, final int length, final int advance) {
        System.arraycopy(bytes, offset, super.rowBytes, super.rowPos, length);
        super.rowPos += advance;
    }
    
    final void advance(final int length) {
        super.rowPos += length;
    }
    
    final void onClear() {
    }
    
    /**
     * Finds the column's offset by adding up the encoded lengths of all earlier elements in
     * rowBytes, then encodes the value there; later columns are not moved.
     */
    final void setVariant(final int column, final Variant variant) throws DataSetException {
        int offset = 0;
        final int element = column + super.columnBase;
        for (int i = 0; i < element; ++i) {
            offset += super.elements[i].getValueLength(super.rowBytes, offset);
        }
        super.elements[element].writeValue(super.rowBytes, offset, variant);
    }
    
    /**
     * Encodes the variant into the given array at offset using the column's element and returns
     * the encoded length; it does not read from the row.
     */
    final int readColumn(final int column, final byte[] bytes, final int offset, final Variant variant) throws DataSetException {
        return super.elements[column + super.columnBase].writeValue(bytes, offset, variant);
    }
    
    /**
     * Variants are picked by column number (variants[indexes[i]]) while elements are taken by
     * position i. Only the first fixedCount values advance writtenCount and markerPos.
     */
    final void setColumns(final int[] indexes, final Variant[] variants) throws DataSetException {
        super.indexes = indexes;
        super.rowPos = 0;
        super.writtenCount = 0;
        for (int i = 0; i < indexes.length; ++i) {
            final Variant variant = variants[indexes[i]];
            final KeyElement columnCodec = super.elements[i + super.columnBase];
            columnCodec.columnIndex = super.rowPos;
            super.rowPos += columnCodec.writeValue(super.rowBytes, super.rowPos, variant);
            if (i < super.fixedCount) {
                ++super.writtenCount;
                super.markerPos = super.rowPos;
            }
        }
    }
    
    /**
     * Here variants are taken by position and elements by column number. dirty is true only while
     * encoding and is cleared in finally, even when encoding throws.
     */
    final void setColumnsWithCount(final int[] indexes, final Variant[] variants, final int count, final boolean unused) throws DataSetException {
        try {
            super.dirty = true;
            this.indexes = indexes;
            super.rowPos = 0;
            super.writtenCount = 0;
            for (int i = 0; i < count; ++i) {
                final int index = indexes[i];
                final Variant variant = variants[i];
                final KeyElement columnCodec = super.elements[index + super.columnBase];
                columnCodec.columnIndex = super.rowPos;
                super.rowPos += columnCodec.encodeValue(super.rowBytes, super.rowPos, variant);
                if (index < super.fixedCount) {
                    ++super.writtenCount;
                    super.markerPos = super.rowPos;
                }
            }
        }
        finally {
            super.dirty = false;
        }
    }
    
    /**
     * streamOffset is set and streamed is true only while writeVariants runs.
     */
    final void setRowVariants(final long streamOffset, final Variant[] variants, final int count) throws DataSetException {
        super.streamed = true;
        this.streamOffset = streamOffset;
        this.writeVariants(variants, 0, count);
        super.streamed = false;
    }
    
    /**
     * Writes the row id as an ASCII long, puts the status at the markerPos that write leaves, and
     * encodes the variants just after those 2 bytes.
     */
    final void setRowWithStatus(final long streamOffset, final short status, final Variant[] variants) throws DataSetException {
        this.writeAsciiLong(streamOffset, 0);
        Packer.packShort(super.rowBytes, super.markerPos, status);
        super.streamed = true;
        this.streamOffset = streamOffset;
        this.writeVariants(variants, super.markerPos + 2, variants.length);
        super.streamed = false;
    }
    
    /**
     * Reads a value from the column's field offset in the stored row into the variant.
     */
    final void setColumnValueAt(final int column, final Variant variant) throws DataSetException {
        super.elements[column + super.columnBase].readValue(this.getFieldOffset(column + super.columnBase), variant);
    }
    
    /**
     * Reads from the offset saved in the element's columnIndex by setColumns, setColumnsWithCount
     * or writeRow.
     */
    final void readValue(final int column, final Variant variant) throws DataSetException {
        final KeyElement columnCodec = super.elements[column + super.columnBase];
        columnCodec.readValue(columnCodec.columnIndex, variant);
    }
    
    final void setField(final KeyElement columnCodec, final Variant variant) throws DataSetException {
        columnCodec.writeValue(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset, variant);
    }
    
    /**
     * Seeks the buffer to the column's saved columnIndex, so the caller's next write through
     * setField lands on that column.
     */
    final KeyElement getColumnForUpdate(final int column) throws DataSetException {
        final KeyElement columnCodec = super.elements[column + super.columnBase];
        super.buffer.seekRelative(columnCodec.columnIndex, 0);
        return columnCodec;
    }
    
    /**
     * Prints each value followed by a colon, stopping at fixedCount when keyOnly is set and all is
     * false. The do-while always prints at least one element.
     */
    final void dump2(final PrintStream printStream, final boolean all) throws DataSetException {
        final Variant variant = new Variant();
        int offset = 0;
        String s = "";
        int i = 0;
        do {
            offset += super.elements[i].readValue(offset, variant);
            printStream.print(String.valueOf(variant.toString()).concat(":"));
            ++i;
        } while (i < super.elements.length && (all || !super.keyOnly || i < super.fixedCount));
        printStream.println("");
    }
    
    /**
     * Joins values with leading colons. For a table row with all set it starts with the row key
     * and skips the header, so key 42 with values a and 5 gives ":42:a:5".
     */
    final String toText(final boolean all) throws DataSetException {
        final Variant variant = new Variant();
        int offset = 0;
        String s = "";
        int i = 0;
        if (super.table && all) {
            // A table row is its row id and 2-byte status, then the columns, as readRow reads it.
            s = ":" + this.readRowKey(0);
            offset = super.buffer.getOverhead() + 2;
            i = super.columnBase;
        }
        do {
            offset += super.elements[i].readValue(offset, variant);
            s = String.valueOf(new StringBuffer(String.valueOf(s)).append(":").append(variant.toString()));
            ++i;
        } while (i < super.elements.length && (all || i < super.fixedCount));
        return s;
    }
    
    /**
     * True while fewer than fixedCount columns are written, which is also the condition for
     * compareKey's 768 result.
     */
    final boolean isPartial() {
        return super.writtenCount < super.fixedCount;
    }
    
    final int getLength() {
        return super.rowPos;
    }
    
    final boolean hasPending() {
        return super.rowPos != 0;
    }
    
    /**
     * writtenCount is left as it was; only the two positions are cleared.
     */
    final void clearData() {
        super.rowPos = 0;
        super.markerPos = 0;
    }
    
    /**
     * Copies the row id and 2-byte status (overhead + 2 bytes) from the buffer's current position
     * and returns how many bytes were copied.
     */
    final int copyKey(final byte[] target, final int offset) {
        final int length = super.buffer.getOverhead() + 2;
        for (int i = 0; i < length; ++i) {
            target[offset + i] = ((RowBuffer)super.buffer).data[((RowBuffer)super.buffer).offset + i];
        }
        return length;
    }
    
    /**
     * Table rows keep the key as an ASCII long at the start. For storeType 0 with detail columns,
     * the first detailCount values are skipped and the next element's long is the key. Every other
     * case gives 0.
     */
    private final long readKey(final byte[] data, int offset) {
        if (super.table) {
            return Packer.unpackAsciiLong(data, offset);
        }
        if (super.storeType == 0 && super.detailCount > 0) {
            int i;
            for (i = 0; i < super.detailCount; ++i) {
                offset += super.elements[i].getValueLength(data, offset);
            }
            return super.elements[i].readLong(offset);
        }
        return 0L;
    }
    
    /**
     * The short sits right after the header, at 1 + (low five bits of the first byte); for a first
     * byte of 0x07 that is offset 8.
     */
    final void setShortHeader(final short value) {
        final int offset = 1 + (super.rowBytes[0] & 0x1F);
        Packer.packShort(super.rowBytes, offset, value);
    }
    
    final short getShortHeader() {
        final int offset = 1 + (super.rowBytes[0] & 0x1F);
        return Packer.unpackShort(super.rowBytes, offset);
    }
    
    /**
     * When a listener is given, the update is logged against the page before the bytes are
     * changed.
     */
    final void writeShort(final IndexListener tx, final PageBuffer pageBuffer, final short value) throws DataSetException {
        final int offset = super.buffer.getOverhead() + ((RowBuffer)super.buffer).offset;
        if (tx != null) {
            tx.txLog.logUpdateShort(pageBuffer, offset, value);
        }
        Packer.packShort(((RowBuffer)super.buffer).data, offset, value);
    }
    
    final short readShort() {
        final int header = super.buffer.getOverhead();
        return Packer.unpackShort(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset + header);
    }
    
    /**
     * Stores the values with status 8 and then starts the add through the owner's main cursor, not
     * this one.
     */
    public final void add(final RowVariant[] variants) throws DataSetException {
        this.owner.storeVariantRow(variants, (short)8);
        this.owner.beginRowAdd(this.owner.cursor, false);
    }
    
    /**
     * Behaves exactly like add(); the post argument is not read.
     */
    public final void add(final boolean post) throws DataSetException {
        this.bumpGeneration();
        this.owner.beginRowAdd(this, false);
    }
    
    public final void add() throws DataSetException {
        this.bumpGeneration();
        this.owner.beginRowAdd(this, false);
    }
    
    /**
     * Reads the key of the row at the buffer's current position; row is not consulted.
     */
    public long getThisInternalRow(final int row) throws DataSetException {
        super.buffer.getOverhead();
        return this.readKey(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset);
    }
    
    public final int getRowCount() {
        return this.owner.getSize();
    }
    
    public void goToInternalRow(final long row) throws DataSetException {
        this.bumpGeneration();
        this.owner.moveToKey(row);
    }
    
    /**
     * Positions outside the owner's size return false and leave the owner where it was.
     */
    public final boolean findPosition(final int position) throws DataSetException {
        this.bumpGeneration();
        if (position < this.owner.getSize()) {
            this.owner.moveTo(position);
            return true;
        }
        return false;
    }
    
    /**
     * From position 0 the previous position is -1, so prior returns false and does not move.
     */
    public final boolean prior() throws DataSetException {
        this.bumpGeneration();
        final int position = this.owner.cursorPos - 1;
        if (position > -1) {
            this.findPosition(position);
            return true;
        }
        return false;
    }
    
    public final boolean next() throws DataSetException {
        this.bumpGeneration();
        return this.owner.moveNext();
    }
    
    /**
     * When the owner is already at 0, row 0 is reloaded, and the result is true only if the owner
     * has any rows.
     */
    public final boolean first() throws DataSetException {
        if (this.owner.cursorPos != 0) {
            return this.findPosition(0);
        }
        this.owner.moveToRow(this.owner.cursorPos);
        return this.owner.getSize() > 0;
    }
    
    /**
     * Both constructors end here, after their fields are set, so the buffer and Packer exist
     * before any row work.
     */
    private final void initPacker() {
        this.allocateBuffer();
        this.packer = new Packer();
    }
    
    /**
     * Shares the source's owner, and its generation is one higher than the source's.
     */
    CachedRowCursor(final CachedRowCursor cachedRowCursor, final RowBuffer byteCursor) throws DataSetException {
        this.initFrom(cachedRowCursor, byteCursor);
        this.owner = cachedRowCursor.owner;
        this.initPacker();
        super.generation = ((Cursor)cachedRowCursor).generation + 1;
    }
    
    CachedRowCursor(final RowCursor owner, final int storeType, final int columnBase, final KeyElement[] codecs, final int fixedCount, final RecordBuffer recordBuffer, final int detailCount, final IndexInfo blobRowWriter, final StringEncoder stringEncoder, final StringDecoder stringDecoder, final int options, final int rowSize) throws DataSetException {
        this.initialize(storeType, columnBase, codecs, fixedCount, recordBuffer, detailCount, blobRowWriter, stringEncoder, stringDecoder, options, rowSize);
        this.owner = owner;
        this.initPacker();
    }
    
    /**
     * The blobs of the row being deleted go with it.
     */
    final void notifyDelete() throws DataSetException {
        // The key is read once, and each column's field is tested in turn; for every field that
        // passes isNullAt, the reader gets the key, column index and blob length.
        final long key = this.readRowKey(0);
        for (int i = super.columnBase; i < super.elements.length; ++i) {
            super.buffer.seekRelative(this.getFieldOffset(i), 1);
            if (super.elements[i].isNullAt(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset)) {
                super.reader.appendRow(key, i, Packer.getBlobLength(((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset));
            }
        }
    }
    
    /**
     * Overwrites the column of the current row in place when the bytes fit.
     */
    final boolean writeData(final KeyElement element, final int column, final byte[] data, final int offset, final int length, final boolean logged) throws DataSetException {
        // If the field has less room than length, false is returned and nothing changes; otherwise
        // the owner is marked modified before the bytes are copied in.
        super.buffer.seekRelative(this.getFieldOffset(column + super.columnBase), length);
        if (super.buffer.getEnd() - ((RowBuffer)super.buffer).offset < length) {
            return false;
        }
        this.owner.markModified();
        System.arraycopy(data, offset, ((RowBuffer)super.buffer).data, ((RowBuffer)super.buffer).offset, length);
        return true;
    }
    
    /**
     * While rows are copied for a restructure, the copy keeps the row key it had (sourceKey).
     */
    boolean preserveKey;
    /**
     * Row key kept for the copied row while preserveKey is set.
     */
    long sourceKey;
}
