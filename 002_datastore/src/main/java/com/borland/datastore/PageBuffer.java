/*
 * Holds one page's bytes with its owner cursor, page number, a flags word and links to
 * neighbouring pages. In flags, bit 1 is cleared by clearDirty and bit 64 by clearLocked.
 * initialize merges in the owner's accessMode bits, then zeroes an int at byte 11 and a short at
 * byte 15. When a listener is given it logs both writes first, and finally it sets bit 1.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class PageBuffer {
   long pageId;
   CursorBase pageOwner;
   int flags;
   TxOperation pageFile;
   int length;
   byte[] data;
   int pageNo;
   int offset;
   PageBuffer prevPage;
   PageBuffer nextPage;

   final void clearDirty() {
      this.flags &= -2;
   }

   final void clearLocked() {
      this.flags &= -65;
   }

   /**
    * Drops every state bit of a page that is handed to a new owner.
    */
   final void clear() {
      this.flags = 0;
   }

   final boolean isOwnedBy(TxOperation source, CursorBase cursor) {
      return source == cursor;
   }

   final boolean hasRecord() {
      return this.pageFile.supportsLevel(this.offset);
   }

   final void initialize(IndexListener listener) throws DataSetException {
      this.setOwnerFlags();
      if (listener != null) {
         // Logging happens before the bytes change, with the same offsets and zero values as the
         // writes below.
         listener.txLog.logSetInt(this, 11, 0);
         listener.txLog.logUpdateShort(this, 15, (short)0);
      }

      Packer.packInt(this.data, 11, 0);
      Packer.packShort(this.data, 15, 0);
      this.flags |= 1;
   }

   final void setOwnerFlags() {
      this.flags |= this.pageOwner.accessMode;
   }

   PageBuffer(int pageNo, CursorBase pageOwner, byte[] data, BaseKey pageFile) {
      this.pageNo = pageNo;
      this.pageOwner = pageOwner;
      this.data = data;
      this.pageFile = pageFile;
   }
}
