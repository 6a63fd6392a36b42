/*
 * Holds the viewers' string bundle, loaded by base name and resolved to ResTable, and the integer
 * keys passed to bundle.getString. Each key is a position in ResTable's string array, so the two
 * lists must stay in the same order; for example, yes = 27 picks the 28th string, "Yes".
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
  /**
   * The cast requires the loaded bundle to be a StringArrayResourceBundle, which ResTable is.
   */
  final static StringArrayResourceBundle bundle =
      (StringArrayResourceBundle) ResourceBundle.getBundle("com.borland.dbtools.dsx.viewers.ResTable");

  public static final int
      save = 0, postChangesMessageTitle = 1, postChangesMessage = 2, refreshTable = 3, saveTable = 4,
      refreshMessageTitle = 5, refreshMessage = 6, fileNameLabel = 7,
      blockSize = 8,
      version = 9, blocksInUse = 10, deletedBlocks = 11,
      reservedBlocks = 12, txManager = 13, accessLevel = 14,
      licenseLabel = 15, installed = 16, notInstalled = 17, readOnly = 18,
      readWrite = 19,
      infoTabName = 20, kilobyteValue = 21, undeletableData = 22,
      indexViewer = 23, imageViewer = 24, primaryKey = 25, noIndexName = 26,
      yes = 27, no = 28,
      indexName = 29, uniqueLabel = 30, caseSensitive = 31,
      filterClass = 32, columnNameColumn = 33, ascendingColumn = 34,
      indexTabName = 35, errorMessage = 36, missingViewer = 37,
      queriesTabName = 38, refreshButton = 39, saveButton = 40,
      dataTypeColumn = 41,
      saveButtonText = 42, cancelButtonText = 43, textViewer = 44,
      textViewerNoEncoding = 45, noViewerFound = 46
      ;
}
