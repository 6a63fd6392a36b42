/*
 * Defines the transaction subsystem's error codes and builds the matching exceptions. Each static
 * throw method formats a message from Res.bundle with a fixed resource number and its arguments,
 * and raise or raiseWithLocation then constructs and throws the exception. Only
 * throwRowLockTimeout also stores a lock location and position on the exception. Log positions and
 * LSNs appear in messages in hexadecimal, and the row position in decimal.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

public class TxException extends DataSetException {
   public static final int LOCK_TIMEOUT = 6024;
   public static final int ROW_LOCK_TIMEOUT = 6026;
   public static final int TX_REQUIRED = 6020;
   public static final int TX_NOT_ALLOWED = 6021;
   public static final int TX_MANAGER_INUSE = 6018;
   public static final int RECOVERY_DENIED = 6022;
   public static final int NEED_A_LOGDIR = 6003;
   public static final int LOGDIR_MISMATCH = 6004;
   public static final int AMBIGUOUS_LOGDIR = 6005;
   public static final int OLD_LOG = 6025;
   public static final int LOG_EXISTS = 6000;
   public static final int ANCHOR_TOO_OLD = 6009;
   public static final int BIRTHSTAMP_MISMATCH = 6008;
   public static final int TOO_MANY_OPEN_FILES = 6010;
   public static final int INVALID_ANCHOR_FILE = 6007;
   public static final int INVALID_ANCHOR_LENGTH = 6006;
   public static final int INVALID_USER_NAME = 6011;
   private static final int LOG_EXISTS_CODE = 6000;
   public static final int MISSING_CHECKPOINT_FILE = 6017;
   public static final int NOT_TRANSACTIONAL = 6014;
   public static final int INVALID_LSN = 6015;
   public static final int MISSING_LOG_FILE = 6016;
   static final int RECOVERY_FAILED = 6023;
   /**
    * Set only by raiseWithLocation; exceptions from the other throw methods keep null and 0 here.
    */
   LockManager location;
   long position;

   static final void throwOldLog(String name, long first, long second) throws TxException {
      // Both longs are written in hexadecimal, so 255 appears as ff.
      raise(OLD_LOG, Res.bundle.format(74, name, Long.toHexString(first), Long.toHexString(second)));
   }

   static final void throwRowLockTimeout(String first, String second, String third, LockManager location, long position) throws TxException {
      // The position goes into the message as its fourth argument and is also stored in the
      // exception's position field.
      raiseWithLocation(ROW_LOCK_TIMEOUT, Res.bundle.format(73, new String[]{first, second, third, Long.toString(position)}), location, position);
   }

   static final void throwLockTimeout(String first, String second, String third) throws TxException {
      raise(LOCK_TIMEOUT, Res.bundle.format(72, first, second, third));
   }

   static final void throwTxManagerInUse(String name) throws TxException {
      raise(TX_MANAGER_INUSE, Res.bundle.format(71, name));
   }

   static final void throwRecoveryDenied(String name) throws TxException {
      raise(RECOVERY_DENIED, Res.bundle.format(69, name));
   }

   static final void throwTxNotAllowed(String name) throws TxException {
      raise(TX_NOT_ALLOWED, Res.bundle.format(68, name));
   }

   static final void throwTxRequired(String name) throws TxException {
      raise(TX_REQUIRED, Res.bundle.format(67, name));
   }

   static final void throwTxRequiredDetail(String name) throws TxException {
      // Raises the same code as throwTxRequired but takes its message from resource 66 instead of
      // 67.
      raise(TX_REQUIRED, Res.bundle.format(66, name));
   }

   static final void throwMissingCheckpointFile(String name) throws TxException {
      raise(MISSING_CHECKPOINT_FILE, Res.bundle.format(63, name));
   }

   static final void throwMissingLogFile(String name) throws TxException {
      raise(MISSING_LOG_FILE, Res.bundle.format(64, name));
   }

   static final void throwInvalidLsn(String name, long lsn) throws TxException {
      raise(INVALID_LSN, Res.bundle.format(62, name, Long.toHexString(lsn)));
   }

   static final void throwNotTransactional(String first, String second) throws TxException {
      raise(NOT_TRANSACTIONAL, Res.bundle.format(61, first, second));
   }

   static final void throwInvalidUserName(String name) throws TxException {
      raise(INVALID_USER_NAME, Res.bundle.format(60, name));
   }

   static final void throwTooManyOpenFiles(String name) throws TxException {
      raise(TOO_MANY_OPEN_FILES, Res.bundle.format(59, name));
   }

   static final void throwAnchorTooOld(String first, String second) throws TxException {
      raise(ANCHOR_TOO_OLD, Res.bundle.format(58, second));
   }

   static final void throwBirthstampMismatch(String first, String second, String third, String fourth) throws TxException {
      raise(BIRTHSTAMP_MISMATCH, Res.bundle.format(57, new String[]{first, second, third, fourth}));
   }

   static final void throwInvalidAnchorLength(String name) throws TxException {
      raise(INVALID_ANCHOR_LENGTH, Res.bundle.format(55, name));
   }

   static final void throwInvalidAnchorLengthAt(String name, int length) throws TxException {
      // Uses the same resource 55 as throwInvalidAnchorLength and adds the length as a second
      // argument in decimal.
      raise(INVALID_ANCHOR_LENGTH, Res.bundle.format(55, name, Integer.toString(length)));
   }

   static final void throwAmbiguousLogdir(String first, String second, String third) throws TxException {
      raise(AMBIGUOUS_LOGDIR, Res.bundle.format(52, first, second, third));
   }

   static final void throwNeedLogdir(String name) throws TxException {
      raise(NEED_A_LOGDIR, Res.bundle.format(54, name));
   }

   static final void throwLogdirMismatch(String name) throws TxException {
      raise(LOGDIR_MISMATCH, Res.bundle.format(53, name));
   }

   static final void throwLogExists(String name) throws TxException {
      raise(LOG_EXISTS, Res.bundle.format(51, name));
   }

   /**
    * Declared void, but it always throws, so a call to any throw method never returns normally.
    */
   private static final void raiseWithLocation(int code, String message, LockManager location, long position) throws TxException {
      TxException exception = new TxException(code, message);
      exception.location = location;
      exception.position = position;
      throw exception;
   }

   private static final void raise(int code, String message) throws TxException {
      throw new TxException(code, message);
   }

   /**
    * The constructors are package-private, so code outside this package can only catch these
    * exceptions. The three-argument form carries an underlying cause.
    */
   TxException(int code, String message) {
      super(code, message);
   }

   TxException(int code, String message, Exception cause) {
      super(code, message, cause);
   }
}
