package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

/**
 * The types or errors raised by the DataStore are numerous because of the structure and storage management
 * and multiple degrees of service.
 *
 * @see com.borland.dx.dataset.DataSetException
*/

public class DataStoreException extends DataSetException {

  /**
   * Public codes are BASE_CODE plus an offset, so DATASTORE_NOT_FOUND is 2011 and
   * CONNECTION_COUNT_EXCEEDED is 2050.
   */
  private static final int BASE_CODE = 2000;

  /** If the connection count limit is exceeded. */
  public static final int CONNECTION_COUNT_EXCEEDED = BASE_CODE+50;

  /** If the datastore is not licensed. */
  public static final int DATASTORE_IS_UNLICENSED = BASE_CODE+49;

  public static final int INVALID_DIRECTORY_ATTRIBUTES = BASE_CODE+48;

  /** If the datastore file cannot be opened. */
  public static final int CANNOT_OPEN = BASE_CODE+47;

  public static final int INCOMPATIBLE_BLOCK_SIZE = BASE_CODE+46;

  public static final int INVALID_PATTERN = BASE_CODE+45;

  public static final int DATA_HAS_DUPLICATES = BASE_CODE+44;

  /**
   * When inlining an index the maximum size must be chosen for the contents of the index entry.
   */
  public static final int INLINE_TOO_SMALL = BASE_CODE+42;

  public static final int OLDER_VERSION = BASE_CODE+41;

  /**
   * If the connection is read-only and a data edit is attempted, the attempt is denied
   * and this exception is thrown.
   */
  public static final int READ_ONLY = BASE_CODE+40;

  /** If an operation produces too many errors. */
  public static final int TOO_MANY_ERRORS = BASE_CODE+39;

  /**
   * If a record does not appear in the index by which it is being sought.
   */
  public static final int ROW_NOT_FOUND = BASE_CODE+38;

  /** If a file to be created or copied already exists. */
  public static final int FILE_EXISTS = BASE_CODE+36;

  /**
   * If a table stream for the given name already exists.
   */
  public static final int DATASET_EXISTS = BASE_CODE+35;

  public static final int NEWER_VERSION = BASE_CODE+34;

  /**
   * If a stream cannot be found.
   */
  public static final int FILE_NOT_FOUND = BASE_CODE+33;

  /**
   * This has the same value as FILE_NOT_FOUND, so the two cannot be told apart by code, only by
   * message.
   */
  public static final int STREAM_NOT_FOUND = BASE_CODE+33;

  public static final int CANT_CREATE_OPEN_FILE = BASE_CODE+32;

  /**
   * This has the same value as CANT_CREATE_OPEN_FILE. throwCantCreateOpen raises it under this
   * name.
   */
  public static final int CANT_CREATE_OPEN_STREAM = BASE_CODE+32;

  /** If an operation is attempted on a stream that is closed */
  public static final int STREAM_CLOSED = BASE_CODE+31;

  /** If the datastore file is already open (and an operation tries to open it again). */
  public static final int DATASTORE_ALREADY_OPEN = BASE_CODE+30;

  /**
   * If the column is type BigDecimal and the source value would be lost to column definition.
   */
  public static final int BIGDECIMAL_PRECISION_ERROR = BASE_CODE+29;

  public static final int RESTRUCTURE_PARSE_ERROR = BASE_CODE+28;

  public static final int RESTRUCTURE_PRECISION_LOSS = BASE_CODE+27;

  public static final int RESTRUCTURE_DATA_LOSS = BASE_CODE+26;

  public static final int OPERATION_CANCELED = BASE_CODE+25;

  /** If a data filter method uses a non-existent aggregate operator this exception is thrown */
  public static final int AGG_OPERATOR_NOT_FOUND = BASE_CODE+24;

  /**
   * If a block cannot be read into memory this exception is thrown.
   */
  public static final int READ_BLOCK_ERROR = BASE_CODE+23;

  public static final int WRITE_BLOCK_ERROR = BASE_CODE+22;

  /** If an operation is attempted that requires the datastore to be closed */
  public static final int DATASTORE_OPEN = BASE_CODE+19;

  public static final int DATASTORE_EXISTS = BASE_CODE+17;

  public static final int STORE_OPERATION_UNSUPPORTED = BASE_CODE+16;

  public static final int NAME_NOT_UNIQUE = BASE_CODE+15;

  public static final int STREAM_OPEN_TWICE = BASE_CODE+14;

  public static final int UPDATE_FAILED = BASE_CODE+13;

  /** If an operation is attempted that depends on a recognized datastore file but it is invalid */
  public static final int DATASTORE_INVALID = BASE_CODE+12;

  /** If the datastore file cannot be found. */
  public static final int DATASTORE_NOT_FOUND = BASE_CODE+11;

  /** If an operation is attempted that depends on a datastore file that is not open */
  public static final int DATASTORE_NOT_OPEN = BASE_CODE+10;

  /**
   * If the column size or type is being changed in a way that needs a restructure.
   */
  public static final int COLUMN_NEEDS_RESTRUCTURE = BASE_CODE+9;

  /**
   * If the datastore does not support the restructure operation, this exception is thrown.
   */
  public static final int CANNOT_RESTRUCTURE = BASE_CODE+8;

  public static final int DATASET_ALREADY_OPEN = BASE_CODE+7;

  /**
   * If the row to be stored in a table is larger than the maximum block size of the file.
   */
  public static final int ROW_TOO_WIDE = BASE_CODE+6;

  /**
   * If an application causes a unique key field to be written to in the table and another record
   * already exists with the same value.
   */
  public static final int DUPLICATE_KEY = BASE_CODE+4;

  /**
   * If Store (components) is not provided with a non-empty DataStore name.
   */
  public static final int STORE_NAME_NOT_SET = BASE_CODE+1;

  static final void throwUnlicensed() throws DataStoreException {
    // Messages come from the resource bundle by index. Helpers taking arguments format them into
    // the text.
    raise(DATASTORE_IS_UNLICENSED, Res.bundle.getString(105));
  }

  static final void throwConnectionCountExceeded() throws DataStoreException {
    raise(CONNECTION_COUNT_EXCEEDED, Res.bundle.getString(111));
  }

  static final void throwLicenseInvalid() throws DataStoreException {
    // This shares DATASTORE_IS_UNLICENSED with throwUnlicensed and differs only in its message.
    raise(DATASTORE_IS_UNLICENSED, Res.bundle.getString(104));
  }

  static final void throwCannotOpen(String fileName) throws DataStoreException {
    raise(CANNOT_OPEN, Res.bundle.format(70, fileName));
  }

  static final void throwIncompatibleBlockSize(String fileName, String blockSize) throws DataStoreException {
    // The block size arrives already as text and is placed into the message unchanged.
    raise(INCOMPATIBLE_BLOCK_SIZE, Res.bundle.format(48, fileName, blockSize));
  }

  static final void throwInvalidPattern(String pattern, int position) throws DataStoreException {
    // The position is converted to text because the message format takes strings.
    raise(INVALID_PATTERN, Res.bundle.format(47, pattern, Integer.toString(position)));
  }

  static final void throwDataHasDuplicates() throws DataStoreException {
    raise(DATA_HAS_DUPLICATES, Res.bundle.getString(46));
  }

  static final void throwInlineTooSmall(String columnName, int current, int needed) throws DataStoreException {
    String problem = Integer.toString(current);
    String required = Integer.toString(needed);
    // This throws directly rather than through raise, with the same effect. Both sizes become text
    // for the message.
    throw new DataStoreException(INLINE_TOO_SMALL, Res.bundle.format(31, columnName, problem, required));
  }

  static final void throwReadOnly(String fileName) throws DataStoreException {
    raise(READ_ONLY, Res.bundle.format(43, fileName));
  }

  static final void throwTooManyErrors() throws DataStoreException {
    raise(TOO_MANY_ERRORS, Res.bundle.getString(5));
  }

  static final void throwRowNotFound(long id) throws DataStoreException {
    // The row id is boxed as a Long for the message format.
    raise(ROW_NOT_FOUND, Res.bundle.format(26, new Long(id)));
  }

  static final void throwFileExists(String fileName) throws DataStoreException {
    raise(FILE_EXISTS, Res.bundle.format(42, fileName));
  }

  static final void throwDatasetExists(String name) throws DataStoreException {
    raise(DATASET_EXISTS, Res.bundle.format(41, name));
  }

  static final void throwStreamExistsAsFile(String stream) throws DataStoreException {
    raise(FILE_EXISTS, Res.bundle.format(45, stream));
  }

  static final void throwOlderVersion(String fileName) throws DataStoreException {
    raise(OLDER_VERSION, Res.bundle.format(9, fileName));
  }

  static final void throwNewerVersion(String fileName) throws DataStoreException {
    raise(NEWER_VERSION, Res.bundle.format(8, fileName));
  }

  static final void throwStreamNotFound(String stream, String fileName) throws DataStoreException {
    raise(STREAM_NOT_FOUND, Res.bundle.format(40, fileName, stream));
  }

  /** Attempting to create or open a stream that cannot be created or opened */
  static final void throwCantCreateOpen(String stream) throws DataStoreException {
    raise(CANT_CREATE_OPEN_STREAM, Res.bundle.format(39, stream));
  }

  static final void throwStreamClosed() throws DataStoreException {
    raise(STREAM_CLOSED, Res.bundle.getString(38));
  }

  static final void throwAlreadyOpen(String fileName) throws DataStoreException {
    raise(DATASTORE_ALREADY_OPEN, Res.bundle.format(36, fileName));
  }

  static final void throwRestructureParse(String err) throws DataStoreException {
    // The caller's text becomes the message as is, with no bundle lookup. The same holds for the
    // other two restructure helpers.
    raise(RESTRUCTURE_PARSE_ERROR, err);
  }

  static final void throwRestructurePrecision(String err) throws DataStoreException {
    raise(RESTRUCTURE_PRECISION_LOSS, err);
  }

  static final void throwRestructureDataLoss(String err) throws DataStoreException {
    raise(RESTRUCTURE_DATA_LOSS, err);
  }

  static final void throwInvalidDirectory(String fileName) throws DataStoreException {
    raise(INVALID_DIRECTORY_ATTRIBUTES, Res.bundle.format(21, fileName));
  }

  static final void throwAggOperatorNotFound(String name) throws DataStoreException {
    raise(AGG_OPERATOR_NOT_FOUND, Res.bundle.format(20, name));
  }

  static final void throwNotOpen(String fileName, String userName) throws DataStoreException {
    // Raised by checkOpen. The message carries both the file and the user name.
    raise(DATASTORE_NOT_OPEN, Res.bundle.format(16, fileName, userName));
  }

  static final void throwDataStoreOpen(String fileName) throws DataStoreException {
    // Raised by checkNotOpen, which guards setters such as setFileName, setLockWaitTime and
    // setMinCacheSize.
    raise(DATASTORE_OPEN, Res.bundle.format(15, fileName));
  }

  static final void throwUnsupported() throws DataStoreException {
    raise(STORE_OPERATION_UNSUPPORTED, Res.bundle.getString(13));
  }

  static final void throwStreamOpenTwice() throws DataStoreException {
    // Like throwInlineTooSmall, this throws directly instead of through raise.
    throw new DataStoreException(STREAM_OPEN_TWICE, Res.bundle.getString(11));
  }

  static final void throwDatasetAlreadyOpen(String name) throws DataStoreException {
    raise(DATASET_ALREADY_OPEN, Res.bundle.format(3, name));
  }

  private static void raise(int code, String message) throws DataStoreException {
    // Every throw helper ends here, so none of them returns normally.
    throw new DataStoreException(code, message);
  }

  static final void throwUpdateFailed() throws DataStoreException {
    raise(UPDATE_FAILED, Res.bundle.getString(10));
  }

  static final void throwDataStoreNotFound(String fileName) throws DataStoreException {
    // DataStoreConnection.open also raises this when no file name is set, so the name in the
    // message may be null.
    raise(DATASTORE_NOT_FOUND, Res.bundle.format(6, fileName));
  }

  static final void throwDataStoreInvalid(String fileName) throws DataStoreException {
    raise(DATASTORE_INVALID, Res.bundle.format(7, fileName));
  }

  /**
   * Constructors are package-private, so only this package creates these exceptions. This one
   * keeps the causing exception.
   */
  DataStoreException(int code, String message, Exception x) {
    super(code, message, x);
  }

  DataStoreException(int code, String message) {
    super(code, message);
  }

  static final void throwCannotRestructure() throws DataStoreException {
    raise(CANNOT_RESTRUCTURE, Res.bundle.getString(2));
  }

  static final void throwNeedsRestructure(Column col) throws DataStoreException {
    raise(COLUMN_NEEDS_RESTRUCTURE, Res.bundle.format(4, col.getColumnName()));
  }

  static final void throwBigDecimalPrecision(int precision) throws DataStoreException {
    raise(BIGDECIMAL_PRECISION_ERROR, Res.bundle.format(22, Integer.toString(precision)));
  }

  static final void throwCanceled() throws DataStoreException {
    raise(OPERATION_CANCELED, Res.bundle.getString(25));
  }

  static final void throwWriteBlockError(String detail) throws DataStoreException {
    // Both write-block helpers raise WRITE_BLOCK_ERROR and differ only in the message format used.
    raise(WRITE_BLOCK_ERROR, Res.bundle.format(19, detail));
  }

  static final void throwWriteBlockErrorDetail(String detail) throws DataStoreException {
    raise(WRITE_BLOCK_ERROR, Res.bundle.format(18, detail));
  }

  static final void throwNameNotUnique(String stream) throws DataStoreException {
    raise(NAME_NOT_UNIQUE, Res.bundle.format(12, stream));
  }

  static final void throwRowTooWide() throws DataStoreException {
    raise(ROW_TOO_WIDE, Res.bundle.getString(17));
  }

  static final void throwStoreNameNotSet() throws DataStoreException {
    raise(STORE_NAME_NOT_SET, Res.bundle.getString(0));
  }

  static final void throwDuplicateKey() throws DataStoreException {
    raise(DUPLICATE_KEY, Res.bundle.getString(1));
  }

  static final void throwDataStoreExists(String fileName) throws DataStoreException {
    raise(DATASTORE_EXISTS, Res.bundle.format(14, fileName));
  }
}
