/*
 * Walks a chain of blocks owned by a ColumnLayout and treats each block as one row. advance asks
 * the owner to move on and then points the inherited data array and offset at the owner's
 * blockList. count is the number of blocks stepped past since construction. getPosition reports
 * it, and ensureRow compares against it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class BlockCursor extends AbstractRowCursor {
   private int count;
   private ColumnLayout owner;
   private ReadAheadFile currentBlock;

   int getCount() {
      return this.count;
   }

   int getStartRow() throws DataSetException {
      return 1;
   }

   /**
    * Returns false without moving when row is below count, because no backward move exists.
    * Returns true at once when row equals count. Otherwise it advances until count reaches row,
    * and returns false if the chain runs out first. Example: with count 2 and row 4, it advances
    * twice.
    */
   boolean ensureRow(int row) throws DataSetException {
      if (row < this.count) {
         return false;
      } else {
         while(this.count < row) {
            if (!this.advance()) {
               return false;
            }
         }

         return true;
      }
   }

   boolean atEnd() throws DataSetException {
      return false;
   }

   final boolean advance() throws DataSetException {
      this.owner.advance();
      // The owner's blockList is read again after each advance, and null there marks the end of
      // the chain.
      this.currentBlock = this.owner.blockList;
      if (this.currentBlock != null) {
         this.data = this.currentBlock.buffer;
         super.offset = this.currentBlock.pos;
         ++this.count;
         return true;
      } else {
         return false;
      }
   }

   int getLength() {
      return this.currentBlock.value;
   }

   // Scans for a terminator of two zero bytes, or three when shortTerminator is false.
   int findEnd(int start, boolean shortTerminator) {
      // pos starts one byte before the scan start, so the pre-increment tests the start byte
      // first. Example with the short form: offset 10, start 0 and zeros at 13 and 14 stop pos at
      // 13, which returns 3. The long form steps back one byte before returning, so with zeros at
      // 13 to 15 it returns 2.
      int pos = super.offset + start - 1;
      if (shortTerminator) {
         while(this.data[++pos] != 0 || this.data[pos + 1] != 0) {
         }
      } else {
         while(this.data[++pos] != 0 || this.data[pos + 1] != 0 || this.data[pos + 2] != 0) {
         }

         --pos;
      }

      return pos - super.offset - start;
   }

   int readByte(int index) {
      // The index counts from the start of the current block, not from the moved offset, and the
      // result is masked to the range 0 to 255.
      return this.data[this.currentBlock.pos + index] & 255;
   }

   void seekRelative(int pos, int limit) {
      super.offset = this.currentBlock.pos + pos;
   }

   int getEnd() {
      return this.currentBlock.pos + this.currentBlock.value;
   }

   final boolean isMerge() {
      return true;
   }

   /**
    * owner.blockList must already hold the first block, which becomes the current row while count
    * is still 0.
    */
   BlockCursor(ColumnLayout owner) {
      this.owner = owner;
      this.currentBlock = owner.blockList;
      this.data = this.currentBlock.buffer;
      super.offset = this.currentBlock.pos;
   }

   int getPosition() {
      return this.count;
   }

   boolean setPosition(int row) throws DataSetException {
      return this.ensureRow(row);
   }

   /**
    * The blocks of a merge are read forward only.
    */
   boolean movePrior() throws DataSetException {
      return false;
   }

   boolean moveNext() throws DataSetException {
      return this.advance();
   }
}
