/*
 * Appends records to a chain of storage blocks belonging to a RowCursor. open loads a block and
 * captures its capacity, write position and record header size. appendBytes, through a
 * PackedBuffer, and reserveSpace then write records at writePos and count them in pendingCount.
 * When a record does not fit and the appender is still on its starting block, the row goes through
 * the source's beginRowAdd and the appender reopens at the end index. Otherwise rotateBlock links
 * a fresh block and writing resumes at byte 27. flushBlock closes the sequence.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class RecordAppender {
   private RowCursor sourceFile;
   private CachedRowCursor cursorBlock;
   private PackedBuffer compressor;
   private int blockEnd;
   private byte[] bufferData;
   private int blockLimit;
   private int blockNo;
   private int headerSize;
   private int pendingCount;
   private int writePos;
   private byte[] scratch;
   private int sourceMark;
   /**
    * activeBuffer and activeOffset are set by selectBuffer and tell the caller where to build the
    * next record.
    */
   int activeOffset;
   byte[] activeBuffer;
   private RecordBlock blockRef;
   /**
    * Becomes true once rotateBlock has run, and only open sets it back to false. While it is true,
    * records go straight into the rotated block.
    */
   private boolean hasPending;

   /**
    * Logs the grown range, records writePos as the block's data end, and hands the block and its
    * record count to beginUpdate.
    */
   private final void writeLogBlock(int block) throws DataSetException {
      this.sourceFile.markModified();
      this.syncLength();
      this.blockRef.setDataEnd(this.writePos);
      this.sourceFile.beginUpdate(block, this.pendingCount);
      ((BaseKey)this.sourceFile).targetOrdinal++;
   }

   // Allocates a new block, links it after the current one and makes it current.
   private final void rotateBlock() throws DataSetException {
      // The new block is allocated before the current one is written out, so its id is ready to
      // store as the current block's next link.
      int nextBlock = this.sourceFile.store.allocBlock(this.sourceFile, this.sourceFile.txLog);
      if (this.hasPending) {
         this.writeLogBlock(this.blockNo);
         this.sourceFile.ensureIdle();
         this.blockRef.loadBlock(this.blockNo);
         this.sourceFile.markModified();
         this.blockRef.setNextBlockId(nextBlock);
      } else {
         this.sourceFile.ensureIdle();
         this.blockRef.loadBlock(this.blockNo);
      }

      // pendingCount starts at 1 because the caller places the first record of the new block at
      // byte 27 right after this returns.
      this.hasPending = true;
      this.sourceFile.markModified();
      this.blockRef.setNextBlockId(nextBlock);
      this.blockRef.resetBlock(nextBlock, true, false);
      this.blockRef.setPrevBlockId(this.blockNo);
      this.blockNo = nextBlock;
      this.bufferData = this.blockRef.data;
      this.pendingCount = 1;
      this.blockRef.block.clearLocked();
   }

   /**
    * Only the growth past the block's recorded data end is passed to the log. Example: a data end
    * of 100 and a writePos of 160 log a range of 60 bytes starting at 100.
    */
   private final void syncLength() throws DataSetException {
      if (((TxOperation)this.sourceFile).txLog != null && this.writePos > this.blockRef.dataEnd) {
         ((TxOperation)this.sourceFile).txLog.txLog.logDelete(this.blockRef.block, this.blockRef.dataEnd, this.writePos - this.blockRef.dataEnd);
      }

   }

   /**
    * In rotated mode, a next id of 0 marks the last block in the chain. Otherwise pending packed
    * records are flushed, but only when a compressor exists.
    */
   final void flushBlock() throws DataSetException {
      if (this.hasPending) {
         this.blockRef.setNextBlockId(0);
         this.writeLogBlock(this.blockNo);
      } else if (this.compressor != null) {
         this.flushPending();
      }

      this.sourceFile.clearChanged();
   }

   final void appendBytes(byte[] bytes, int start, int length, int prefixLength) throws DataSetException {
      // The fit test counts the record's bytes beyond the shared prefix plus 12 bytes. Example:
      // blockEnd 4096, writePos 4000, length 90 and prefix 10 give 92, which is below the 96 free
      // bytes, so the record fits.
      if (length - prefixLength + 3 + 9 >= this.blockEnd - this.writePos) {
         if (!this.hasPending) {
            this.flushPending();
         }

         // Still on the starting block: the row is handed to the source as a single add, and open
         // then resets the write position, counts and compressor buffer.
         if (this.blockNo == this.sourceMark) {
            this.cursorBlock.loadRowBytes(0, bytes, start, length);
            this.sourceFile.clearChanged();
            this.sourceFile.beginRowAdd(this.cursorBlock, true);
            this.open(this.sourceFile, this.sourceFile.getEndIndex());
         } else {
            this.rotateBlock();
            this.writePos = 27;
            this.compressor.setBuffer(this.bufferData, this.writePos);
            // A prefix length of 0 is passed for the first record of a new block.
            this.compressor.writeBlock(bytes, start, length, 0);
            this.writePos = this.compressor.getPosition();
         }
      } else {
         // The block is marked modified only before its first pending record.
         if (this.pendingCount < 1) {
            this.sourceFile.markModified();
         }

         this.compressor.writeBlock(bytes, start, length, prefixLength);
         this.writePos = this.compressor.getPosition();
         ++this.pendingCount;
      }

   }

   /**
    * Does nothing when no records are pending. Otherwise it reloads the block, logs the growth,
    * sets the data end, and reports the count through prepareRows before zeroing it.
    */
   private final void flushPending() throws DataSetException {
      if (this.pendingCount > 0) {
         this.sourceFile.clearChanged();
         this.sourceFile.ensureIdle();
         this.blockRef.loadBlock(this.blockNo);
         this.sourceFile.markModified();
         this.syncLength();
         this.blockRef.setDataEnd(this.writePos);
         this.sourceFile.clearChanged();
         this.sourceFile.prepareRows(this.pendingCount);
         this.pendingCount = 0;
      }

   }

   /**
    * Each record takes length plus headerSize bytes, and the length goes into the first two header
    * bytes in big-endian order.
    */
   final void reserveSpace(int length) throws DataSetException {
      if (length + this.headerSize > this.blockEnd - this.writePos) {
         if (this.blockNo == this.sourceMark) {
            this.cursorBlock.loadRowBytes(0, this.scratch, 0, length);
            this.sourceFile.beginRowAdd(this.cursorBlock, true);
            this.open(this.sourceFile, this.sourceFile.getEndIndex());
         } else {
            this.rotateBlock();
            this.writePos = 27 + length + this.headerSize;
            PackedBuffer.writeLengthPrefixed(this.scratch, length, this.bufferData, 27);
         }
      } else if (this.hasPending) {
         this.bufferData[this.writePos] = (byte)(length >> 8);
         this.bufferData[this.writePos + 1] = (byte)length;
         // The copy is skipped when selectBuffer handed out the block itself, because the record
         // bytes are then already in place.
         if (this.activeBuffer == this.scratch) {
            System.arraycopy(this.scratch, 0, this.bufferData, this.writePos + this.headerSize, length);
         }

         this.writePos += length + this.headerSize;
         ++this.pendingCount;
      } else {
         // Not yet rotated and the record fits: the row goes through beginRowAdd, and writePos is
         // taken again from the block's data end.
         this.cursorBlock.loadRowBytes(0, this.scratch, 0, length);
         this.sourceFile.clearChanged();
         this.sourceFile.beginRowAdd(this.cursorBlock, true);
         this.writePos = this.blockRef.dataEnd;
      }

   }

   final void selectBuffer() {
      // blockLimit is blockEnd minus one row size, so the block is offered directly only while a
      // full row still fits there.
      if (this.hasPending && this.writePos < this.blockLimit) {
         this.activeBuffer = this.bufferData;
         this.activeOffset = this.writePos + this.headerSize;
      } else {
         this.activeBuffer = this.scratch;
         this.activeOffset = 0;
      }

   }

   final void openWithCompressor(RowCursor source, int block) throws DataSetException {
      // The compressor is created without a buffer, and open attaches it to the loaded block.
      this.compressor = new PackedBuffer((byte[])null, source.indexCache);
      this.open(source, block);
   }

   /**
    * Must run before any append. It records the source's current row as sourceMark, which later
    * tells whether the appender is still on its starting block.
    */
   final void open(RowCursor source, int block) throws DataSetException {
      this.sourceFile = source;
      this.blockNo = block;
      this.blockRef = source.rowBuffer;
      source.ensureIdle();
      this.blockRef.loadBlock(block);
      this.blockEnd = this.blockRef.capacity;
      this.writePos = this.blockRef.dataEnd;
      this.bufferData = this.blockRef.data;
      if (this.compressor != null) {
         this.compressor.setBuffer(this.bufferData, this.writePos);
      }

      this.sourceMark = source.currentRow;
      this.cursorBlock = source.getKeyCursor();
      this.blockLimit = this.blockEnd - this.cursorBlock.getRowSize();
      this.scratch = new byte[this.cursorBlock.getRowBytes().length];
      this.hasPending = false;
      // Records get a 3-byte header when the key cursor's buffer has its eof flag set, and 2 bytes
      // otherwise.
      this.headerSize = ((RowBuffer)((Cursor)this.cursorBlock).buffer).eof ? 3 : 2;
      this.pendingCount = 0;
   }
}
