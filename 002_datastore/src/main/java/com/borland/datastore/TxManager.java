/*
 * Holds the transaction log settings and runs checkpoints. Setters write configState. startup
 * copies it to activeState, opens a TxContext bound to the journal and marks the manager started,
 * after which most getters read activeState. checkpointIfNeeded measures how far the log has grown
 * past logSizeMark. When the growth exceeds the check frequency, it starts a CheckPoint thread on
 * run, which attaches the journal and truncates the log up to the journal's position. shutdown
 * closes the context and clears the journal and the active settings.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

public class TxManager implements Designable, Runnable {
   private EventMulticaster eventListeners;
   /**
    * Taken from journal.takeTx during startup.
    */
   TxSettings committedState;
   private IoErrorListener statusRecorder;
   TxRunner journal;
   private Thread checkpointThread;
   TxSettings activeState = null;
   private boolean checkpointPending;
   long lastCheckpointLsn;
   /**
    * The log position that growth is measured from. It is reset at startup and after each
    * checkpoint run.
    */
   private long logSizeMark;
   /**
    * run attempts a checkpoint only when the journal's position has moved past this mark.
    */
   private long checkpointMark;
   boolean started;
   private TxSettings configState = new TxSettings();
   private boolean recordStatus;
   private String blogDir;
   TxContext logManager;
   public static final int MAX_CHECK_FREQUENCY = Integer.MAX_VALUE;
   public static final int MIN_CHECK_FREQUENCY = 8192;
   public static final int DEFAULT_CHECK_FREQUENCY = 12582912;
   public static final int MAX_LOG_BLOCK_SIZE = 16;
   public static final int MIN_LOG_BLOCK_SIZE = 4;
   public static final int DEFAULT_LOG_BLOCK_SIZE = 4;
   public static final int MAX_OPEN_LOGS = 16;
   public static final int MIN_OPEN_LOGS = 2;
   public static final int DEFAULT_OPEN_LOGS = 2;
   public static final int DEFAULT_LOG_SIZE = 67108864;
   public static final int MIN_LOG_SIZE = 1048576;

   /**
    * Before startup, activeState is null, so the settings under configuration are returned
    * instead.
    */
   private final TxSettings currentState() {
      return this.started ? this.activeState : this.configState;
   }

   final TxSettings getConfigState() {
      return this.configState;
   }

   final int getMode() {
      return this.configState.readOnly;
   }

   final void setMode(int mode) throws DataSetException {
      this.configState.readOnly = mode;
   }

   public final boolean isEnabled() {
      // A mode value of 1 means disabled, and setEnabled writes only 0 or 1.
      return this.configState.readOnly != 1;
   }

   public final void setEnabled(boolean enabled) throws DataSetException {
      if (enabled) {
         this.configState.readOnly = 0;
      } else {
         this.configState.readOnly = 1;
      }
   }

   public void run() {
      // The field is read once into a local, so a concurrent shutdown that clears it does not
      // affect this run.
      TxRunner journal = this.journal;
      if (journal != null) {
         if (journal.writeBuffer((StringBuffer)null) > this.checkpointMark) {
            try {
               // If attach fails no checkpoint was taken, so the log is left untruncated.
               journal.attach(this);
            } catch (Exception e) {
               this.checkpointThread = null;
               return;
            }

            // The position is read again after attach, so the truncation covers everything the
            // checkpoint wrote.
            long position = journal.writeBuffer((StringBuffer)null);
            boolean storeOpen = journal.isStoreOpen();
            synchronized(this) {
               // started is checked again under the monitor, because shutdown may have run while
               // attach was working.
               if (this.started) {
                  // Truncation never goes past activeState.endTime.
                  if (position > this.activeState.endTime) {
                     position = this.activeState.endTime;
                  }

                  if (storeOpen) {
                     // Truncation runs only while the journal reports its store open. A failed
                     // truncate is ignored and both marks are still moved.
                     try {
                        this.logManager.truncate(position);
                     } catch (Exception e) {
                     }
                  }

                  this.logSizeMark = this.logManager.getPosition();
                  this.checkpointMark = this.logSizeMark;
               }
            }
         } else {
            // No new journal position: only logSizeMark moves, so growth counting starts over from
            // here.
            synchronized(this) {
               if (this.started) {
                  this.logSizeMark = this.logManager.getPosition();
               }
            }
         }
      }

      // Clearing the field outside the monitor lets the next checkpointIfNeeded call start another
      // thread.
      this.checkpointThread = null;
   }

   /**
    * Starts at most one checkpoint thread at a time. memoryLimit serves as the maximum log size
    * and cacheSize as the check frequency, matching getMaxLogSize and getCheckFrequency.
    */
   final synchronized void checkpointIfNeeded() throws DataSetException {
      if (this.started && this.checkpointThread == null) {
         this.logManager.updatePosition();
         if (this.logDistance((long)this.activeState.memoryLimit, this.logManager.getPosition(), this.logSizeMark) > (long)this.activeState.cacheSize) {
            this.checkpointThread = new Thread(this, "CheckPoint");
            this.checkpointThread.start();
         }
      }
   }

   // A position keeps the log file number in its upper 32 bits and the offset in its lower 32 bits.
   private final long logDistance(long logSize, long current, long mark) {
      int currentFile = (int)(current >> 32);
      int markFile = (int)(mark >> 32);
      // A mark beyond the current position counts as no growth.
      if (mark > current) {
         return 0L;
      } else {
         // Example with a 64 MB log size: a mark in file 1 at 60 MB and a current position in file
         // 2 at 10 MB give 64 + 10 - 60 = 14 MB. That exceeds the default check frequency of
         // 12582912 bytes (12 MB), so a checkpoint starts.
         return currentFile != markFile ? logSize * (long)(currentFile - markFile) + (current & 4294967295L) - (mark & 4294967295L) : current - mark;
      }
   }

   final void setEventMulticaster(EventMulticaster eventListeners) {
      this.eventListeners = eventListeners;
   }

   final String getName() {
      return this.journal.getFileName();
   }

   /**
    * getName reads the journal, so the status recorder is notified before the journal is cleared
    * at the end. The recorder is closed only when the manager was started.
    */
   synchronized void shutdown() throws DataSetException {
      if (this.started && this.statusRecorder != null) {
         this.statusRecorder.shutDownBegin(this.getName());
      }

      if (this.logManager != null) {
         this.logManager.close();
         this.logManager = null;
      }

      if (this.started) {
         this.started = false;
         if (this.statusRecorder != null) {
            this.statusRecorder.shutDownEnd(this.getName());
            this.statusRecorder.close();
         }
      }

      this.journal = null;
      this.activeState = null;
   }

   /**
    * Does nothing once started. setJournal must have been called first, because takeTx and
    * bindTransaction go through the journal.
    */
   synchronized void startup() throws DataSetException {
      if (!this.started) {
         this.activeState = this.configState.copy();
         this.committedState = this.journal.takeTx();
         if (this.recordStatus) {
            this.statusRecorder = new IoErrorListener();
         }

         boolean opened = false;
         try {
            this.logManager = new TxContext();
            this.logManager.setStatusRecorder(this.statusRecorder);
            this.journal.bindTransaction(this.logManager);
            this.logManager.setManager(this);
            this.logManager.open();
            opened = true;
         } finally {
            // If the context fails to open, the status recorder is closed and the exception
            // propagates, leaving started false and logManager set to the failed context.
            if (!opened && this.recordStatus && this.statusRecorder != null) {
               this.statusRecorder.close();
            }
         }
         // Both marks start at the end time recorded in the active settings, so growth is measured
         // from there.
         this.logSizeMark = this.activeState.endTime;
         this.checkpointMark = this.logSizeMark;
         this.started = true;
      }

   }

   final boolean isOpen() {
      return this.started;
   }

   synchronized void setJournal(TxRunner journal) throws DataSetException {
      this.journal = journal;
   }

   public boolean isSoftCommit() {
      return this.currentState().mode == 1;
   }

   public synchronized void setSoftCommit(boolean softCommit) {
      if (softCommit) {
         this.configState.mode = 1;
      } else {
         this.configState.mode = 0;
      }

   }

   public int getCheckFrequency() {
      int frequency;
      if (this.started) {
         frequency = this.activeState.cacheSize;
      } else {
         frequency = this.configState.cacheSize;
         // A stored 0 stands for the default only before startup. Once started, the copied value
         // is reported as it is, and getMaxLogSize and getMaxOpenLogs work the same way.
         if (frequency == 0) {
            frequency = DEFAULT_CHECK_FREQUENCY;
         }
      }

      return frequency;
   }

   public synchronized void setCheckFrequency(int frequency) throws DataSetException {
      this.configState.cacheSize = frequency;
   }

   public final boolean isRecordStatus() {
      return this.recordStatus;
   }

   public final synchronized void setRecordStatus(boolean recordStatus) {
      this.recordStatus = recordStatus;
   }

   public int getMaxLogSize() {
      int size;
      if (this.started) {
         size = this.activeState.memoryLimit;
      } else {
         size = this.configState.memoryLimit;
         if (size == 0) {
            size = DEFAULT_LOG_SIZE;
         }
      }

      return size;
   }

   public synchronized void setMaxLogSize(int size) throws DataSetException {
      this.configState.memoryLimit = size;
   }

   public int getMaxOpenLogs() {
      int count;
      if (this.started) {
         count = this.activeState.maxDepth;
      } else {
         count = this.configState.maxDepth;
         if (count == 0) {
            // The same value as DEFAULT_OPEN_LOGS.
            count = 2;
         }
      }

      return count;
   }

   public synchronized void setMaxOpenLogs(int count) throws DataSetException {
      this.configState.maxDepth = count;
   }

   /**
    * This directory is kept outside TxSettings, so startup does not copy it and setBLogDir affects
    * it even while started.
    */
   public final String getBLogDir() {
      return this.blogDir;
   }

   public final String getALogDir() {
      return this.currentState().hostName;
   }

   public synchronized void setBLogDir(String dir) throws DataSetException {
      this.blogDir = dir;
   }

   public synchronized void setALogDir(String dir) throws DataSetException {
      this.configState.hostName = dir;
   }

   public final int getLogBlockSize() {
      int blockSize;
      if (this.started) {
         blockSize = this.activeState.pageSize;
      } else {
         blockSize = this.configState.pageSize;
         if (blockSize == 0) {
            blockSize = 4 * 1024;
         }
      }

      // The size is stored in bytes and reported in kilobytes. Example: setLogBlockSize(8) stores
      // 8192 and this returns 8, and an unset size reports 4.
      return blockSize / 1024;
   }

   public final void setLogBlockSize(int kilobytes) {
      this.configState.pageSize = kilobytes * 1024;
   }

   /**
    * With recordStatus on by default, startup creates an IoErrorListener unless
    * setRecordStatus(false) is called first.
    */
   public TxManager() {
      this.recordStatus = true;
   }
}
