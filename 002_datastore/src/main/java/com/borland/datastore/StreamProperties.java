package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.LocaleUtil;

import java.util.Locale;

/**
 * One catalog entry: where a stream lives, how its rows are encoded and, for tables and indexes,
 * the settings kept in its property text. The same object reads and writes that text
 * (StoreFile.loadProperties and StoreFile.toText fix its "key=value" lines). Fields read by
 * readInt and readString end at ',' or '\n', which is consumed; peek(-1) is then that delimiter.
 * With escaping on, a '\\' protects the next character, so names may hold ',' and '\n'.
 */
public class StreamProperties {
  /**
   * Option bits, as toText and loadProperties store them: 1 case-insensitive ("s=1"), 2 unique
   * ("s2=1"), 4 primary, 0x20 sort as inserted. "s3=" holds all of them.
   */
  static final int CASE_INSENSITIVE = 1;
  static final int UNIQUE = 2;
  static final int PRIMARY = 4;
  static final int SORT_AS_INSERTED = 0x20;

  // where the stream is and what it is
  StoreFile storeFile;
  String name;
  int type;
  int status;
  int flags;
  int rootBlock;
  int firstBlock;
  int sequence;
  int rowCount;
  long baseKey;
  int byteLength;
  int lengthBlocks;
  int auxBlocks;
  int auxStreamId;
  int maxGap;
  int created;
  long size;
  int cursorRow;
  boolean readOnly;

  // how its rows are encoded
  KeyElement[] codecs;
  int keyCount;
  int internalCount;
  byte statusOrdinal;
  int widthValue;
  int options;
  IndexInfo blobWriter;
  int blobRootBlock;
  int blobStreamKind;

  // table and index settings from the property text
  String text;
  String tableName;
  String[] resolveOrder;
  int resolvable;
  String calcFieldsName;
  String calcAggFieldsName;
  String storeClassName;
  String filterClassName;
  Locale locale;
  Column[] columns;
  Column[] oldColumns;
  int[] columnOrdinals;
  Column[] savedColumns;
  int[] savedOrdinals;
  StoreTable columnMap;
  int viewMask;
  int indexViewMask;
  boolean[] descending;
  String indexName;
  String localeName;
  Locale sortLocale;
  DataSetNode storeNode;
  StorageDataSet dataSet;

  // text cursor
  private int position;
  private boolean escaped;

  public final Column[] getColumns() {
    return columns;
  }

  public final boolean[] getDescending() {
    return descending;
  }

  public final boolean isDescending(int index) {
    return descending != null && index < descending.length && descending[index];
  }

  public final String getIndexName() {
    return indexName;
  }

  public final String getFilterClassName() {
    return filterClassName;
  }

  public final boolean isCaseInsensitive() {
    return (options & CASE_INSENSITIVE) != 0;
  }

  public final boolean isUnique() {
    return (options & UNIQUE) != 0;
  }

  public final boolean isPrimary() {
    return (options & PRIMARY) != 0;
  }

  public final boolean isSortAsInserted() {
    return (options & SORT_AS_INSERTED) != 0;
  }

  /**
   * The locale the index sorts by: the one set when it was created, else the one its stored name
   * gives.
   */
  public final Locale getLocale() {
    if (sortLocale == null && localeName != null)
      sortLocale = LocaleUtil.getLocale(localeName);
    return sortLocale;
  }

  /**
   * Table streams carry a row id in their last codec when their flags have bit 0x20.
   */
  final boolean hasRowId() {
    return (flags & 0x20) != 0;
  }

  final void setEscaped(boolean escaped) {
    this.escaped = escaped;
  }

  /**
   * Moves the text cursor back to the start, so an object given a new text reads all of it.
   */
  final void rewind() {
    position = 0;
  }

  final boolean hasMore() {
    return text != null && position < text.length();
  }

  /**
   * The character offset characters away from the cursor, or '\0' outside the text.
   */
  final char peek(int offset) {
    int at = position + offset;
    if (text == null || at < 0 || at >= text.length())
      return '\0';
    return text.charAt(at);
  }

  final void skip(int count) {
    position += count;
  }

  /**
   * Skips count characters, then reads a decimal int up to the next ',' or '\n'.
   */
  final int readInt(int count) {
    String value = readString(count);
    try {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Skips count characters, then reads up to the next ',' or '\n'.
   */
  final String readString(int count) {
    position += count;
    StringBuffer value = new StringBuffer();
    while (hasMore()) {
      char ch = text.charAt(position++);
      if (ch == ',' || ch == '\n')
        break;
      if (escaped && ch == '\\' && hasMore()) {
        ch = text.charAt(position++);
        if (ch == 'n')
          ch = '\n';
      }
      value.append(ch);
    }
    return value.toString();
  }

  final void appendString(String value, FastStringBuffer buffer) {
    if (value == null)
      return;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (escaped && (ch == ',' || ch == '\\'))
        buffer.append('\\');
      if (escaped && ch == '\n') {
        buffer.append("\\n");
        continue;
      }
      buffer.append(ch);
    }
  }

  final void appendBoolean(boolean value, FastStringBuffer buffer) {
    buffer.append(value ? '1' : '0');
  }

  public StreamProperties() {
    cursorRow = 0;
  }

  StreamProperties(StoreFile storeFile, String name, int type, int flags, int rootBlock, int keyCount,
                   KeyElement[] codecs, int options, int firstBlock, int sequence, IndexInfo blobWriter,
                   long baseKey, int rowCount) {
    this.storeFile = storeFile;
    this.name = name;
    this.type = type;
    this.flags = flags;
    this.rootBlock = rootBlock;
    this.keyCount = keyCount;
    this.codecs = codecs;
    this.options = options;
    this.firstBlock = firstBlock;
    this.sequence = sequence;
    this.blobWriter = blobWriter;
    this.baseKey = baseKey;
    this.rowCount = rowCount;
  }
}
