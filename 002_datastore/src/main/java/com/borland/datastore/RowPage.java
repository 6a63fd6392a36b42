/*
 * Page state for a StoreDataSet; the constructor registers the page as the cursor's blobs and
 * sizes bytes to match the cursor's row byte array.
 */
package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

class RowPage {
  StoreDataSet page;
  byte[] bytes;
  boolean modified;
  boolean removed;
  RowVariant[] variants;
  short capacity;
  short status;
  int length;

  public RowPage(final CachedRowCursor cursor, final int pageRows, final StoreDataSet page) {
    cursor.blobs = this;
    bytes = new byte[cursor.getRowBytes().length];
    this.page = page;
  }
}
