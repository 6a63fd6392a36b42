/*
 * An abstract base for cursors over stored rows: it holds the row's KeyElement array, the
 * RowBuffer those elements read from, and a rowBytes scratch array into which a row is encoded.
 * Writers fill rowBytes through writeVariants, loadRowBytes or setRowBytes. For table streams with
 * more than eight columns, writeVariants also appends two-byte offsets to each later eight-column
 * group. Readers locate fields through getRowOffsets, readRow and getFieldOffset, which cache
 * offsets and values stamped with the current generation; bumpGeneration makes every such stamp
 * stale. Elements and the buffer are bound in initialize or initWith, which must run before any
 * row access; most navigation methods here just throw unsupported.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;

public abstract class Cursor {
  /**
   * Elements compare their cached stamps (prefixLength for offsets, maxSize for values) against
   * this counter, so raising it invalidates every cached offset and value at once.
   */
  int generation = 1;
  int ordinal;
  boolean streamed;
  long streamOffset;
  int pendingCount;
  boolean modified;
  int[] indexes;
  boolean dirty;
  RowBuffer buffer;
  boolean closed;
  boolean autoClose;
  boolean attached;
  IndexInfo reader;
  StringEncoder encoder;
  StringDecoder decoder;
  KeyElement[] elements;
  RowVariant[] variants;
  /**
   * Number of leading elements that are not row columns; column numbers passed to the public
   * accessors are shifted by this amount before indexing elements.
   */
  int columnBase;
  int rowSize;
  int fixedCount;
  boolean hasVariableFields;
  /**
   * Scratch encoding area: rowPos is the next write position, markerPos the end of the
   * fixed-length fields, and writtenCount how many fields count as written.
   */
  byte[] rowBytes;
  int rowPos;
  int markerPos;
  int writtenCount;
  static final int LAST_SLOT = 11;
  static final int HEADER_SLOT = 9;
  static final int NULL_SLOT = 2;
  boolean table;
  int storeType;
  /**
   * Start offset of each eight-column group in a table row; slot k holds the offset of column 8k,
   * and slot 0 is never written out.
   */
  int[] groupOffsets;
  int keyColumns;
  int detailCount;
  int flags;
  int estimatedRowCount;
  protected Cursor next;
  /**
   * Set on cursors that carry only the key columns; dumps then stop after them.
   */
  boolean keyOnly;

  void attachReader(IndexInfo reader) {
    this.reader = reader;
    this.attached = true;
  }

  int getFixedRowSize() throws DataSetException {
    return -1;
  }

  CachedRowCursor getSourceCursor() {
    return null;
  }

  /**
   * Bit 0x4 of flags marks a cached cursor.
   */
  final boolean isCached() {
    return ((this.flags & 0x4) != 0);
  }

  public void uncache() {}
  
  public void cache() {}
  
  public boolean canReuse() throws DataSetException {
    return false;
  }
  
  /**
   * When a subclass reports a positive fixed size smaller than rowSize, that size is returned;
   * otherwise element lengths are summed, and lengths above 8 grow by 4 per doubling. Example: 40
   * runs the loop twice (limit 16, then 32, ending at 64), so 8 + 8 + ((40 - 32) >> 3) = 17; 16
   * gives 12 and 9 gives 8.
   */
  public int getEstimatedRowSize() throws DataSetException {
    int total = 0;
    int fixedSize = getFixedRowSize();
    if (fixedSize > 0 && fixedSize < getRowSize())
      return fixedSize; 
    for (int index = 0; index < this.elements.length; index++) {
      int length = this.elements[index].computeLength();
      // Lengths above 8 are estimated on a logarithmic scale.
      if (length > 8) {
        int steps = 0;
        int limit;
        for (limit = 16; limit <= length; limit <<= 1)
          steps++; 
        length = 8 + (steps << 2) + (length - (limit >> 1) >> steps + 1);
      } 
      total += length;
    } 
    return total;
  }
  
  public void setEstimatedRowCount(int count) {
    this.estimatedRowCount = count;
  }
  
  public int getEstimatedRowCount() {
    return this.estimatedRowCount;
  }
  
  /**
   * Writes the value, then a two-byte marker at markerPos, the position packAsciiLong returned,
   * and adds markerPos + 2 to rowPos.
   */
  final void writeLongAt(long value, int offset, int marker) {
    writeAsciiLong(value, offset);
    Packer.packShort(this.rowBytes, this.markerPos, marker);
    this.rowPos += this.markerPos + 2;
  }
  
  final void writeAsciiLong(long value, int offset) {
    // The long counts as the single written field, and markerPos takes the position packAsciiLong
    // returns.
    this.markerPos = Packer.packAsciiLong(this.rowBytes, offset, value, true);
    this.writtenCount = 1;
  }
  
  /**
   * Copies nothing: it returns the offset just past the first count encoded fields of data, found
   * by summing each element's encoded length.
   */
  final int copyFields(byte[] data, int offset, int count) {
    for (int index = 0; index < count; index++)
      offset += this.elements[index].getValueLength(data, offset); 
    return offset;
  }
  
  /**
   * Restarts writing at start and records in each element's columnIndex where its value begins;
   * markerPos ends up just after the last fixed-length field. Example: a 20-column table records
   * the starts of columns 8 and 16 in slots 1 and 2, then appends those two offsets as four bytes.
   */
  final void writeVariants(Variant[] values, int start, int count) throws DataSetException {
    this.rowPos = start;
    this.writtenCount = 0;
    for (int index = 0; index < count; index++) {
      Variant variant = values[index];
      KeyElement keyElement = this.elements[index + this.columnBase];
      keyElement.columnIndex = this.rowPos;
      if (this.table && index > 7 && (index & 0x7) == 0)
        (this.groupOffsets)[index >> 3] = this.rowPos; 
      this.rowPos += keyElement.writeValue(this.rowBytes, this.rowPos, variant);
      if (index < this.fixedCount) {
        this.writtenCount++;
        this.markerPos = this.rowPos;
      } 
    } 
    if (this.table && count > 7)
      this.rowPos = writeGroupOffsets(this.rowBytes, this.rowPos); 
  }
  
  // Writes the group offsets from last to second, each as two bytes with the high byte first.
  final int writeGroupOffsets(byte[] data, int offset) {
    int index = this.groupOffsets.length;
    while (--index > 0) {
      int groupOffset = this.groupOffsets[index];
      data[offset] = (byte) (groupOffset >> 8);
      offset++;
      data[offset] = (byte) groupOffset;
      offset++;
    }
    return offset;
  }
  
  final void bumpGeneration() {
    this.generation++;
  }
  
  public final void getRowOffsets() throws DataSetException {
    getRowOffsets(this.elements.length - this.columnBase);
  }
  
  final byte[] getRowBytes() {
    return this.rowBytes;
  }
  
  /**
   * Copies the listed columns of this cursor's current row into dest, starting at target.rowPos
   * after target.allocateRow(size), and records group starts in target.groupOffsets as
   * writeVariants does. It returns the final position in dest, not the count of bytes added after
   * the old rowPos.
   */
  final int copyColumnsTo(int[] ordinals, Cursor target, byte[] dest, int unused, int size) throws DataSetException {
    int start = 0;
    int count = ordinals.length;
    target.allocateRow(size);
    int position = target.rowPos;
    for (int index = 0; index < count; index++) {
      int ordinal = ordinals[index];
      KeyElement element = this.elements[ordinal + this.columnBase];
      RowBuffer access = element.rowAccess;
      access.seekRelative(element.cursor.getFieldOffset(element.typeCode), 0);
      int length = element.getValueLength(access.data, access.offset);
      // A field that isNullAt flags, going to a target with no reader attached or a different
      // reader, is rewritten through readBlobRef instead of byte-copied, and its length is
      // whatever readBlobRef reports.
      if (element.isNullAt(access.data, access.offset) && (!target.attached || target.reader != element.cursor.reader)) {
        length = target.reader.readBlobRef(element.cursor.reader, element, access.data, access.offset, dest, position);
      } else {
        System.arraycopy(access.data, access.offset, dest, position, length);
      } 
      if (target.table && index > 7 && (index & 0x7) == 0)
        (target.groupOffsets)[index >> 3] = position; 
      position += length;
    } 
    target.rowPos = position;
    // The group offset table goes into target.rowBytes, while the values went into dest.
    if (target.table && count > 7)
      target.rowPos = target.writeGroupOffsets(target.rowBytes, target.rowPos); 
    return position - start;
  }
  
  /**
   * Copies each row column of the current row into dest and returns the bytes copied, or -1 as
   * soon as a field exceeds the remaining space; fields copied before that stay in dest.
   */
  public int copyRow(byte[] dest, int offset, int available) throws DataSetException {
    int start = offset;
    int count = this.elements.length;
    int index = this.columnBase;
    while (index < count) {
      KeyElement keyElement = this.elements[index];
      RowBuffer rowBuffer = keyElement.rowAccess;
      rowBuffer.seekRelative(keyElement.cursor.getFieldOffset(keyElement.typeCode), 0);
      int length = keyElement.getValueLength(rowBuffer.data, rowBuffer.offset);
      if (length > available)
        return -1; 
      System.arraycopy(rowBuffer.data, rowBuffer.offset, dest, offset, length);
      offset += length;
      available -= length;
      index++;
    } 
    return offset - start;
  }
  
  /**
   * Copies from this cursor's buffer at its current offset after selectColumn, so the element's
   * columnIndex must already be current for this row.
   */
  final int copyColumnValue(int column, byte[] dest, int offset) {
    KeyElement keyElement = this.elements[column + this.columnBase];
    int length = keyElement.selectColumn(keyElement.columnIndex);
    System.arraycopy(this.buffer.data, this.buffer.offset, dest, offset, length);
    return length;
  }
  
  /**
   * Writes the first keyCount source columns through this cursor's elements, then either the
   * source row key or further source columns, and returns the end offset in dest. The source's
   * columnIndex values must already be current, because fields are read at rowAccess.offset +
   * columnIndex.
   */
  final int writeRowTo(Cursor source, int[] ordinals, int keyCount, int extraCount, boolean packKey, byte[] dest, int offset) throws DataSetException {
    int column;
    this.writtenCount = keyCount;
    // The source buffer is repositioned before readRowKey, which reads relative to it.
    source.provideFieldBytes(0, 0);
    long key = source.readRowKey(0);
    for (column = 0; column < keyCount; column++) {
      KeyElement keyElement = source.elements[ordinals[column] + source.columnBase];
      offset += this.elements[column].copyValue(keyElement, keyElement.rowAccess.data, keyElement.rowAccess.offset + keyElement.columnIndex, false, dest, offset);
    } 
    // When a further fixed field follows the key columns, four bytes are skipped in dest without
    // being written and counted as one field.
    if (this.writtenCount + 1 < this.fixedCount) {
      offset += 4;
      this.writtenCount++;
    } 
    if (packKey) {
      offset += Packer.packRowKey(dest, offset, key);
      this.writtenCount++;
    } else if (extraCount > 0) {
      this.writtenCount += extraCount;
      KeyElement[] sourceElements = source.elements;
      // The loop continues from keyCount and stops once column reaches extraCount.
      for (; column < extraCount; column++) {
        KeyElement keyElement = sourceElements[ordinals[column] + source.columnBase];
        RowBuffer rowBuffer = keyElement.rowAccess;
        int fieldOffset = keyElement.columnIndex + rowBuffer.offset;
        int length = keyElement.getValueLength(rowBuffer.data, fieldOffset);
        if (keyElement.isNullAt(rowBuffer.data, fieldOffset) && (!this.attached || this.reader != keyElement.cursor.reader)) {
          offset += this.reader.readBlobRef(keyElement.cursor.reader, keyElement, rowBuffer.data, fieldOffset, dest, offset);
          continue;
        } 
        System.arraycopy(rowBuffer.data, fieldOffset, dest, offset, length);
        offset += length;
      } 
    } 
    return offset;
  }
  
  public int compact(boolean force) throws DataSetException {
    return -1;
  }
  
  public void provideFieldBytes(int offset, int length) {
    this.buffer.seekRelative(offset, length);
  }
  
  protected void getRowOffsets(int count) throws DataSetException {
    // Table rows start after the buffer overhead plus two bytes; other rows start at 0.
    int offset = (this.table ? (this.buffer.getOverhead() + 2) : 0);
    for (int index = 0; index < count; index++) {
      KeyElement keyElement = this.elements[index + this.columnBase];
      // Stamping every element with the generation and count makes getFieldOffset treat their
      // offsets as resolved up to count.
      keyElement.prefixLength = this.generation;
      keyElement.pendingLength = count;
      offset += keyElement.selectColumn(offset);
    } 
  }
  
  /**
   * Decodes values.length columns in order into the given variants and stamps each element's
   * maxSize so that getValue serves them without decoding again.
   */
  final void readRow(RowVariant[] values) throws DataSetException {
    int offset = (this.table ? (this.buffer.getOverhead() + 2) : 0);
    for (int index = 0; index < values.length; index++) {
      KeyElement keyElement = this.elements[index + this.columnBase];
      keyElement.maxSize = this.generation;
      offset += keyElement.readValue(offset, values[index]);
    } 
  }
  
  public Variant getValue(int column) throws DataSetException {
    column += this.columnBase;
    KeyElement keyElement = this.elements[column];
    Cursor cursor = keyElement.cursor;
    // The stamp is checked against the generation of the element's own cursor, which need not be
    // this one.
    if (keyElement.maxSize == cursor.generation)
      return this.variants[column - this.columnBase]; 
    keyElement.maxSize = cursor.generation;
    RowVariant rowVariant = this.variants[column - this.columnBase];
    keyElement.readValue(cursor.getFieldOffset(keyElement.typeCode), rowVariant);
    return rowVariant;
  }
  
  // Returns the offset of the element at the given index, reusing offsets already computed for this row.
  final int getFieldOffset(int index) {
    KeyElement keyElement = this.elements[index];
    int groupStart;
    if (this.table && index > 0) {
      groupStart = index - this.columnBase & ~7;
    } else {
      groupStart = 0;
    } 
    KeyElement groupElement = this.elements[groupStart];
    boolean current = (groupElement.prefixLength == this.generation);
    if (!current || groupElement.pendingLength < index) {
      int position;
      int offset;
      if (this.table) {
        if (current) {
          position = groupElement.pendingLength;
          offset = this.elements[position].columnIndex;
        } else {
          this.buffer.seekRelative(0, 0);
          if (groupStart > 0) {
            // Group offsets sit just before buffer.start, high byte first, two bytes per group;
            // group 2 (columns 16 to 23) is read from start - 4 and start - 3.
            int slot = this.buffer.start - (groupStart >> 2);
            offset = (this.buffer.data[slot] & 0xFF) << 8 | this.buffer.data[++slot] & 0xFF;
            position = groupStart + this.columnBase;
          } else {
            offset = this.buffer.getOverhead() + 2;
            position = this.columnBase;
          } 
        } 
      } else {
        // Lazy cursors keep their own columnIndex values, so no walk is done.
        if (isLazy())
          return keyElement.columnIndex; 
        if (current && groupElement.pendingLength > -1) {
          position = groupElement.pendingLength;
          offset = this.elements[position].columnIndex;
        } else {
          groupElement.rowAccess.seekRelative(0, 0);
          offset = 0;
          position = 0;
        } 
      } 
      for (; position < index; position++)
        offset += this.elements[position].selectColumn(offset); 
      keyElement.columnIndex = offset;
      groupElement.pendingLength = index;
      groupElement.prefixLength = this.generation;
    } 
    return keyElement.columnIndex;
  }
  
  /**
   * A streamed cursor stores the stream as a blob under streamOffset and packs the returned
   * address into dest, reporting 5 bytes. An attached cursor lets the reader write the stream.
   * Otherwise nothing is written and 0 is returned.
   */
  final int readFieldBytes(byte[] dest, int offset, int length, InputStream stream) throws DataSetException {
    if (this.streamed) {
      Packer.packAddress(dest, offset, this.reader.writeBlobStream(this.streamOffset, length, stream));
      return 5;
    } 
    if (this.attached)
      return this.reader.writeBlobFromStream(dest, offset, stream); 
    return 0;
  }
  
  /**
   * Table rows hold the key as an ASCII long at the buffer offset, and the two listed store types
   * hold a packed key starting one byte before the offset. Detail rows hold it as a long just
   * after the first detailCount columns; anything else yields defaultKey.
   */
  final long readRowKey(int defaultKey) {
    if (this.table) {
      // The value getOverhead returns is discarded here.
      this.buffer.getOverhead();
      return Packer.unpackAsciiLong(this.buffer.data, this.buffer.offset);
    } 
    if (this.storeType == -16377 || this.storeType == -16381) {
      this.buffer.reset();
      return Packer.unpackRowKey(this.buffer.data, this.buffer.offset - 1);
    } 
    if (this.detailCount > 0) {
      this.buffer.seekRelative(0, 0);
      int column = 0;
      int offset = 0;
      for (; column < this.detailCount; column++)
        offset += this.elements[column].selectColumn(offset); 
      return this.elements[column].readLong(offset);
    } 
    return defaultKey;
  }
  
  public RowVariant getRowVariant(int column) {
    return this.variants[column];
  }
  
  public KeyElement getKeyElement(int column) {
    return this.elements[column + this.columnBase];
  }
  
  final KeyElement[] getKeyElements() {
    return this.elements;
  }
  
  StoreDataSet getDataSource() {
    return null;
  }
  
  RowCursor getLock() {
    return null;
  }
  
  final void throwUnsupported() throws DataSetException {
    DataStoreException.throwUnsupported();
  }
  
  /**
   * Subclasses without a cached source inherit this, so it never returns normally.
   */
  CachedRowCursor requireSource() throws DataSetException {
    throwUnsupported();
    return null;
  }
  
  /**
   * The reader is closed only when autoClose is set, and clearing the reference makes a second
   * close do nothing.
   */
  public void close() throws DataSetException {
    if (this.autoClose && this.reader != null) {
      this.reader.close(true);
      this.reader = null;
    } 
  }
  
  public void dump() throws DataSetException {}
  
  public void allocateRow(int size) throws DataSetException {}
  
  /**
   * Returns the identity mapping 0 to count - 1; the flag is not read.
   */
  public int[] getOrdinals(boolean ignored, int count) {
    int[] ordinals = new int[count];
    for (int index = 0; index < ordinals.length; index++)
      ordinals[index] = index; 
    return ordinals;
  }
  
  // Appends a numeric suffix to each column name that matches another column's name, ignoring case.
  final Column[] makeColumnNamesUnique(Column[] columns) throws DataSetException {
    if (columns.length > 1) {
      int count = columns.length;
      int index = 0;
      while (index < count) {
        Column column = columns[index];
        String baseName = column.getColumnName();
        String name = baseName;
        int from = index + 1;
        int suffix = 0;
        while (true) {
          String checkedName = name;
          int hash = column.getHash();
          int other = from;
          while (other < count) {
            if (hash != columns[other].getHash() || !checkedName.equalsIgnoreCase(columns[other].getColumnName())
                || other == index) {
              other++;
              continue;
            } 
            suffix++;
            name = String.valueOf(baseName).concat(String.valueOf(suffix));
            column.setColumnName(name);
            from = 0;
            break;
          } 
          if (name == checkedName) {
            index++;
            break;
          } 
        } 
      } 
    } 
    return columns;
  }
  
  /**
   * Renames are applied to clones, so the Column objects that getColumns returned keep their
   * names.
   */
  Column[] getUniqueColumns(boolean ignored) throws DataSetException {
    return makeColumnNamesUnique(cloneColumns());
  }
  
  public Column[] cloneColumns() throws DataSetException {
    Column[] columns = getColumns();
    Column[] clones = new Column[columns.length];
    for (int index = 0; index < columns.length; index++)
      clones[index] = (Column)columns[index].clone(); 
    return clones;
  }
  
  public Column[] getColumns() throws DataSetException {
    throwUnsupported();
    return null;
  }
  
  public void add(RowVariant[] values) throws DataSetException {
    throwUnsupported();
  }
  
  public void add() throws DataSetException {
    throwUnsupported();
  }
  
  public long getThisInternalRow(int row) throws DataSetException {
    throwUnsupported();
    return 0L;
  }
  
  public void add(boolean flag) throws DataSetException {
    throwUnsupported();
  }
  
  public int getRowCount() throws DataSetException {
    throwUnsupported();
    return -1;
  }
  
  public void goToInternalRow(long internalRow) throws DataSetException {
    throwUnsupported();
  }
  
  public int getCurrentPosition() throws DataSetException {
    throwUnsupported();
    return -1;
  }
  
  public boolean findPosition(int position) throws DataSetException {
    throwUnsupported();
    return false;
  }
  
  public boolean prior() throws DataSetException {
    throwUnsupported();
    return false;
  }
  
  public boolean next() throws DataSetException {
    throwUnsupported();
    return false;
  }
  
  public boolean first() throws DataSetException {
    throwUnsupported();
    return false;
  }
  
  /**
   * The pre-decrement and pre-increment pairing copies exactly length bytes beginning at
   * source[offset]; with length 3 the loop runs three times. All fixed fields then count as
   * written, and markerPos sits at the end of the copied bytes.
   */
  final void loadRowBytes(int start, byte[] source, int offset, int length) {
    offset--;
    length++;
    this.rowPos = start;
    while (--length > 0)
      this.rowBytes[this.rowPos++] = source[++offset]; 
    this.writtenCount = this.fixedCount;
    this.markerPos = this.rowPos;
  }
  
  final void setRowBytes(boolean computeMarker, byte[] source, int offset, int length) {
    // When source already is rowBytes, the bytes stay in place and rowPos is left unchanged.
    if (source != this.rowBytes) {
      if (length > 20) {
        System.arraycopy(source, offset, this.rowBytes, 0, length);
        this.rowPos = length;
      } else {
        for (this.rowPos = 0; this.rowPos < length; this.rowPos++)
          this.rowBytes[this.rowPos] = source[offset++]; 
      } 
    } 
    this.writtenCount = this.fixedCount;
    if (this.table) {
      // For table rows, the end of the fixed part is taken from the low five bits of the first
      // byte, plus one.
      this.markerPos = 1 + (this.rowBytes[0] & 0x1F);
    } else if (this.hasVariableFields && computeMarker && this.storeType != -16377) {
      // The end of the fixed part is found by summing the encoded lengths of the fixed fields.
      this.markerPos = 0;
      for (int index = 0; index < this.fixedCount; index++)
        this.markerPos += this.elements[index].getValueLength(this.rowBytes, this.markerPos); 
    } else {
      this.markerPos = this.rowPos;
    } 
  }
  
  final void copyRowFrom(CachedRowCursor source, boolean computeMarker) {
    // Seeking over the source's full length makes its data and offset address the whole row before
    // it is copied.
    int length = ((Cursor) source).buffer.getLength();
    ((Cursor) source).buffer.seekRelative(0, length);
    setRowBytes(computeMarker, ((Cursor) source).buffer.data, ((Cursor) source).buffer.offset, length);
  }
  
  final void bindBuffer(RowBuffer buffer) {
    this.buffer = buffer;
    for (int index = 0; index < this.elements.length; index++)
      this.elements[index].bind(this); 
  }
  
  final RowBuffer getBuffer() {
    return this.buffer;
  }
  
  final int getRowSize() {
    return this.rowSize;
  }
  
  final void allocateBuffer() {
    // One byte beyond rowSize is reserved per element.
    this.rowBytes = new byte[this.rowSize + this.elements.length];
  }
  
  /**
   * Copies another cursor's layout, reader and codecs; initialize clones its elements, so the two
   * cursors keep separate per-row caches.
   */
  void initFrom(Cursor source, RowBuffer buffer) throws DataSetException {
    initialize(source.keyColumns, source.fixedCount, source.elements, source.detailCount, buffer, source.rowSize, source.reader, source.encoder, source.decoder, source.storeType, source.columnBase);
  }
  
  public int getColumnCount() throws DataSetException {
    return getColumns().length;
  }
  
  final int getFixedCount() {
    return this.fixedCount;
  }
  
  void initialize(int keyColumns, int fixedCount, KeyElement[] elements, int detailCount, RowBuffer buffer, int rowSize, IndexInfo reader, StringEncoder encoder, StringDecoder decoder, int storeType, int columnBase) throws DataSetException {
    this.keyColumns = keyColumns;
    this.fixedCount = fixedCount;
    // Elements are cloned because columnIndex and the generation stamps are per-cursor state.
    this.elements = new KeyElement[elements.length];
    for (int index = 0; index < elements.length; index++)
      this.elements[index] = (KeyElement)elements[index].clone(); 
    this.columnBase = columnBase;
    this.reader = reader;
    this.encoder = encoder;
    this.decoder = decoder;
    this.detailCount = detailCount;
    this.storeType = storeType;
    this.table = DataStore.isTableStream(storeType);
    // The offset table is created only when there are more than seven row columns, matching the
    // count > 7 checks in the writers.
    if (this.table && elements.length - columnBase > 7)
      this.groupOffsets = new int[(elements.length - columnBase >> 3) + 1]; 
    this.hasVariableFields = (fixedCount < elements.length);
    this.rowSize = rowSize;
    this.closed = false;
    bindBuffer(buffer);
  }
  
  /**
   * Unlike initialize, the arrays are shared rather than cloned, and the layout fields are left as
   * they were.
   */
  void initWith(KeyElement[] elements, RowVariant[] variants, RowBuffer buffer, StringEncoder encoder, StringDecoder decoder) {
    this.elements = elements;
    this.variants = variants;
    this.buffer = buffer;
    this.encoder = encoder;
    this.decoder = decoder;
    bindBuffer(buffer);
  }
  
  /**
   * Neither the buffer nor the elements get bound here, so bindBuffer or initWith must follow
   * before rows are read.
   */
  public void init(KeyElement[] elements, RowVariant[] variants) {
    this.elements = elements;
    this.variants = variants;
  }
  
  boolean isLazy() {
    return false;
  }
  
  public boolean hasDuplicates() {
    return true;
  }
  
  public boolean isMergeCursor() {
    return false;
  }
  
  public final boolean isTable() {
    return this.table;
  }
  
  /**
   * An estimated row count of -1 is what getEstimatedRowCount reports until setEstimatedRowCount
   * is called.
   */
  public Cursor() {
    this.estimatedRowCount = -1;
  }

  /**
   * Stores the string the encoder holds as a blob of this row (the row key in streamOffset, the
   * column in typeCode) and writes the blob header into the row; returns the header length.
   */
  final int writeEncodedBlob(byte[] rb, int pos, int typeCode, StringEncoder encoder) throws DataSetException {
    // Only the first _available() bytes of the encoded array are stored, and the header written
    // into the row records that same length.
    int length = encoder._available();
    this.reader.writeBlobStream(this.streamOffset, typeCode,
        new java.io.ByteArrayInputStream(encoder.getEncodedBytes(), 0, length));
    return Packer.packBlobHeader(rb, pos, length);
  }
}
