package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;

class RowPage {
  LocateFactory page;
  byte[] bytes;
  boolean modified;
  boolean removed;
  RowVariant[] variants;
  short capacity;
  short status;
  int rowCount;

  /**
   * Registers this page as the cursor's blobs. bytes is sized to the cursor's row bytes.
   */
  public RowPage(final DataSetCursor cursor, final int pageRows, final LocateFactory page) {
    cursor.blobs = this;
    bytes = new byte[cursor.getRowBytes().length];
    this.page = page;
  }
}
