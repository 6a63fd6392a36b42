/*
 * Writes timestamped event lines to one PrintStream that open must set first; until then, and
 * after close, every event method records nothing. Each method only shapes a message, and record
 * adds the time and file name.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The status recorder a TxManager with RecordStatus set keeps: one time-stamped line for each I/O
 * problem, retry, log repair and shutdown step, in the status log TxContext names.
 */
class IoErrorListener {
  private PrintStream out;

  /**
   * Appends to the named status log.
   */
  final void open(String fileName) {
    try {
      // Opening in append mode keeps earlier sessions' lines, and autoflush makes each println
      // reach the file at once.
      out = new PrintStream(new java.io.FileOutputStream(fileName, true), true);
    }
    catch (IOException e) {
      // FileOutputStream signals a file it cannot open with FileNotFoundException, an IOException,
      // so the lines then go to standard error instead.
      out = System.err;
    }
  }

  private final void record(String fileName, String text) {
    // A null stream means open was never called or close already ran, so the event is dropped
    // rather than failing.
    if (out != null)
      out.println(new java.sql.Timestamp(System.currentTimeMillis()) + " " + fileName + ": " + text);
  }

  final void errorRetry(String fileName, IOException e) {
    record(fileName, "retrying after " + e);
  }

  final void fileExistsError(String fileName) {
    record(fileName, "file exists");
  }

  final void fileLengthError(String fileName, IOException e) {
    record(fileName, "cannot read the file length: " + e);
  }

  final void readError(String fileName, long position, int offset, int length, IOException e) {
    record(fileName, "read of " + length + " bytes at " + position + " failed: " + e);
  }

  final void writeError(String fileName, long position, int offset, int length, boolean retry, IOException e) {
    // The retry flag only changes the wording, giving for example "retrying write of 4096 bytes at
    // 8192 failed: ...".
    record(fileName, (retry ? "retrying write of " : "write of ") + length + " bytes at " + position + " failed: " + e);
  }

  final void clearBlocks(String fileName, int first, int count) {
    record(fileName, "clearing " + count + " log blocks from " + first);
  }

  final void operationFailed(String fileName, Exception e) {
    record(fileName, "operation failed: " + e);
  }

  final void pingPongRewrite(String fileName, int block) {
    record(fileName, "rewriting log block " + block);
  }

  final void repairingDuplexLog(String fileName, String otherName, int first, int count) {
    record(fileName, "repairing " + count + " blocks from " + first + " out of " + otherName);
  }

  final void repairedDuplexLog(String fileName) {
    record(fileName, "duplexed log repaired");
  }

  final void truncatLog(String fileName, int first, int count) {
    record(fileName, "truncating " + count + " log blocks from " + first);
  }

  final void shutDownBegin(String fileName) {
    record(fileName, "shutdown begins");
  }

  final void shutDownEnd(String fileName) {
    record(fileName, "shutdown ends");
  }

  final void close() {
    if (out != null) {
      out.flush();
      // Standard error belongs to the whole process, so it is flushed but never closed.
      if (out != System.err)
        out.close();
    }
    // Clearing the stream makes later events no-ops and a second close harmless.
    out = null;
  }
}
