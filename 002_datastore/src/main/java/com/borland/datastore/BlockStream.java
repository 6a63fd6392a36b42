/*
 * Performs block-level file I/O through two handles on one file: dataFile, opened in the given
 * mode, for writes, and a read-only auxFile for reads, each locked by synchronizing on its own
 * handle so a read and a write can run at once. awaitOffset and clearOffset make one side wait
 * when both aim at the same offset. Verified reads and writes require a block to begin and end
 * with a matching marker byte, and verified writes flip it. Every I/O failure goes through
 * handleIOError, and the callers' loops retry until it raises a DataSetException; writes set dirty
 * so syncFile knows to force data to disk.
 */
package com.borland.datastore;

import com.borland.diag.IOMonitor;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BlockStream {
  String fileName;

  /*package*/ TxContext cacheStats;

  private RandomAccessFile dataFile;
  private RandomAccessFile auxFile;

  private boolean dirty;
  private EventMulticaster eventHandler;
  private IoErrorListener listener;

  private EventMulticaster pendingEvents;
  private IoErrorListener pendingListener;

  /**
   * -1 means no read or write is in progress; otherwise the offset being accessed.
   */
  private long readOffset = -1, writeOffset = -1;
  private boolean autoCommit;
  private IoErrorListener committedListener;

  /*package*/ final Object getFile() { return dataFile; }

  private synchronized void clearOffset(boolean read) {
    // Notifies only when the read and write offsets were equal before clearing, the only case in
    // which the other side may be waiting.
    boolean waiting = readOffset == writeOffset;
    if (read)
      readOffset = -1;
    else
      writeOffset = -1;
    if (waiting)
      notify();
  }

  // Blocks while a read and a write target the same file offset.
  private synchronized void awaitOffset(long offset, boolean read) {
    if (read)
      readOffset = offset;
    else
      writeOffset = offset;
    // Waits once, not in a loop: e.g. a read at offset 4096 while a write holds 4096 sleeps until
    // the write's clearOffset notifies.
    if (readOffset == writeOffset && (readOffset != -1)) {
      try {
        wait();
      }
      catch (InterruptedException ex) {}
    }
  }

  final void switchPending(boolean enabled) {
    if (enabled) {
      // While pending, listener and event handler are set aside and cleared, so handleIOError
      // takes its no-handler path; disabling restores the saved pair.
      committedListener = listener;
      listener = null;
      pendingEvents = eventHandler;
      eventHandler = null;
    }
    else {
      listener = committedListener;
      eventHandler = pendingEvents;
    }
  }

  final void setListener(IoErrorListener listener) {
    this.listener = listener;
    if (autoCommit) committedListener = listener;
  }

  final void setEventHandler(EventMulticaster eventHandler) {
    this.eventHandler = eventHandler;
  }

  final void closeFiles() throws DataSetException {
    try {
      // Each handle is closed under its own lock, so a read or write already in progress finishes
      // first, and then set to null.
      synchronized(dataFile) {
        dataFile.close();
        dataFile = null;
      }

      if (auxFile != null) {
        synchronized (auxFile) {
          auxFile.close();
          auxFile = null;
        }
      }
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }
  }

  final void syncFile() throws DataSetException {
    synchronized(dataFile) {
      try {
        boolean flush = false;
        // Data is forced to disk only when something was written and monitoring is off or not
        // ignoring the pulse; dirty is cleared before the sync.
        if (dirty && (monitorDisabled || !isPulseIgnored())) {
          flush = true;
          dirty = false;
        }
        if (flush)
          dataFile.getFD().sync();
      }
      catch (IOException ex) {
        DataSetException.IOException(ex);
      }
    }
  }

  final void writeBytes(byte[] buffer, int checksumOffset, long filePos, int len) throws DataSetException {
    synchronized(dataFile) {
      // writeVerified flips the marker bytes of buffer in place before the writes that follow.
      writeVerified(filePos, buffer, 0, checksumOffset);
      int left = len - checksumOffset;
      while (left > 0) {
        try {
          dataFile.write(buffer, 0, checksumOffset);
          dirty = true;
          if (!monitorDisabled)
            notifyMonitor(fileName, filePos, buffer, buffer.length);

          left -= checksumOffset;
        } catch (IOException ex) {
          handleIOError(ex);
        }
      }
    }
  }

  final long getFileLength() throws DataSetException {
    // Retries until the length is read or handleIOError raises.
    for (;;) {
      try {
        return dataFile.length();
      }
      catch (IOException ex) {
        if (listener!=null) {
          listener.fileLengthError(fileName, ex);
        }
        handleIOError(ex);
      }
    }
  }

  static final boolean fileExists (String name) {
    return new File(name).exists();
  }

  BlockStream(EventMulticaster eventHandler, String nm, String mode, boolean create) throws DataSetException {
    this.eventHandler = eventHandler;
    this.fileName = nm;
    String dataName = toAbsolutePath(nm);

    // Creation goes ahead only once handleExistingFile has seen any file at the path removed; the
    // empty file is then made and dirty set.
    if (create) {
      for (;;) {
        try {
          while (fileExists(dataName))
            handleExistingFile(dataName);

          FileOutputStream fs = new FileOutputStream(dataName);
          fs.close();
          dirty = true;
          break;
        }
        catch (IOException ex) {
          handleIOError(ex);
        }
      }
    }

    for (;;) {
      try {
        // Both handles open on the same absolute path, the second read-only, retrying through
        // handleIOError on each failure.
        dataFile = new RandomAccessFile(dataName, mode);
        auxFile = new RandomAccessFile(dataName, "r");
        break;
      }
      catch (IOException ex) {
        handleIOError(ex);
      }
    }
  }

  final void handleIOError(IOException ex) throws DataSetException {
    if (eventHandler == null)
      DataSetException.IOException(ex);

    // The event starts cancelled, so unless a handler clears it the error is raised; returning
    // means the caller retries, after listener.errorRetry has been told.
    ResponseEvent ioe = new ResponseEvent(this, 7, ex);
    ioe.cancel();
    eventHandler.dispatch(ioe);
    if (ioe.isCancel()) {
      DataSetException.IOException(ex);
    }

    if (listener != null)
      listener.errorRetry(fileName, ex);
  }

  final void handleExistingFile(String name) throws DataSetException {
    boolean handled = false;
    if (eventHandler != null) {
      if (listener!=null)
        listener.fileExistsError(name);

      ResponseEvent e = new ResponseEvent(this, 9, name);
      e.cancel();
      eventHandler.dispatch(e);
      // Counts as handled only when a handler answers OK and the file is really gone; otherwise an
      // IOException naming the file is raised.
      if (e.isOk() && !fileExists(name)) {
        handled = true;
      }
    }

    if (!handled)
      DataSetException.IOException(new IOException(Res.bundle.format(45, name)));
  }

  final int readVerified(long filePos, byte[] buffer, int offset, int size) throws DataSetException {
    synchronized (auxFile) {
      for (;;) {
        try {
          seekRead(filePos);
          awaitOffset(filePos, true);
          int len = auxFile.read(buffer, offset, size);
          clearOffset(true);
          // a block starts and ends with the same marker byte, 0x55 or 0xaa
          if (len != size || buffer[0] != buffer[size - 1] || (buffer[0] != 0x55 && buffer[0] != (byte)0xaa))
            DataStoreException.throwWriteBlockError(fileName);
          return size;
        }
        catch (IOException ex) {
          clearOffset(true);
          if (listener != null)
            listener.readError(fileName, filePos, offset, size, ex);
          handleIOError(ex);
        }
      }
    }
  }

  /**
   * Any failure, including a marker mismatch, becomes false; handleIOError may still have
   * dispatched an event first.
   */
  final boolean tryRead(long filePos, byte[] buffer, int offset, int size) throws DataSetException {
    try {
      readVerified(filePos, buffer, offset, size);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Unlike readVerified, there is no marker check, and the count returned may be short or -1 at
   * end of file.
   */
  final int readRaw(long filePos, byte[] buffer, int offset, int size) throws DataSetException {
    synchronized (auxFile) {
      for (;;) {
        try {
          seekRead(filePos);
          awaitOffset(filePos, true);
          int count = auxFile.read(buffer, offset, size);
          clearOffset(true);
          return count;
        }
        catch (IOException ex) {
          clearOffset(true);
          if (listener != null)
            listener.readError(fileName, filePos, offset, size, ex);
          handleIOError(ex);
        }
      }
    }
  }

  final void writeVerified (long filePos, byte[] buffer, int offset, int size) throws DataSetException {
    synchronized (dataFile) {   // prevent simultaneous writes
      for (;;) {
        try {
          seekWrite(filePos);
          // flip the marker byte at both ends of the block
          byte check = (byte)~buffer[0];
          // Accepts only a block that starts and ends with the same 0x55 or 0xaa byte; e.g. 0x55
          // at both ends is written as 0xaa, and the caller's buffer keeps the flipped value.
          if (check != 0x55 && ~check != 0x55 || buffer[0] != buffer[size-1])
            DataStoreException.throwWriteBlockErrorDetail(fileName);
          buffer[0] = buffer[size-1] = check;
          awaitOffset(filePos, false);
          dataFile.write(buffer, offset, size);
          clearOffset(false);
          dirty = true;
          if (!monitorDisabled)
            notifyMonitor(fileName, filePos, buffer, size);
          break;
        } catch (IOException ex) {
          clearOffset(false);

          // The listener hears of the failure before handleIOError and again, with true, once
          // handleIOError has returned and a retry is about to happen.
          if (this.listener != null)
            listener.writeError(fileName, filePos, offset, size, false, ex);
          handleIOError(ex);
          if (this.listener != null)
            listener.writeError(fileName, filePos, offset, size, true, ex);
        }
      }
    }
  }

  /**
   * Static, so one flag covers every stream; it is set when IOMonitor cannot be reached.
   */
  static boolean monitorDisabled;

  static final boolean isPulseIgnored() {
    if (!monitorDisabled)
      try {
        return IOMonitor.ignorePulse;
      }
      catch (Throwable ex) {
        monitorDisabled = true;
      }
    return false;
  }

  private final void notifyMonitor(String fileName, long filePos, byte[] buffer, int size) throws IOException {
    if (!monitorDisabled) {
      // probes IOMonitor; disables monitoring if it is unavailable
      isPulseIgnored();
      if (!monitorDisabled && IOMonitor.pauseFile != null) {
        // Passes the cache counter, or 0 when there is no cacheStats.
        IOMonitor.pauseWrites(fileName, filePos, size, cacheStats == null ? 0 : cacheStats.getCounter());
      }
    }
  }

  /**
   * Same retry and offset handling as writeVerified, without marker checks or changes to buffer.
   */
  final void writeUnchecked(long filePos, byte[] buffer, int offset, int size) throws DataSetException {
    synchronized(dataFile) {
      for (;;) {
        try {
          seekWrite(filePos);
          awaitOffset(filePos, false);
          dataFile.write(buffer, offset, size);
          clearOffset(false);
          dirty = true;
          if (!monitorDisabled)
            notifyMonitor(fileName, filePos, buffer, size);
          break;
        }
        catch (IOException ex) {
          clearOffset(false);
          if (listener != null)
            listener.writeError(fileName, filePos, offset, size, false, ex);
          handleIOError(ex);
          if (listener != null)
            listener.writeError(fileName, filePos, offset, size, true, ex);
        }
      }
    }
  }

  private final void seekRead(long filePos) throws IOException {
    auxFile.seek(filePos);
  }

  private final void seekWrite(long filePos) throws IOException {
    dataFile.seek(filePos);
  }

  private final String toAbsolutePath(String fileName) {
    return new File(fileName).getAbsolutePath();
  }
}
