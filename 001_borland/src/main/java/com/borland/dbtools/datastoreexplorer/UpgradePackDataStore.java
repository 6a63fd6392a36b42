package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.TxManager;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

// This class upgrades or packs a DataStore: its files are renamed with a free prefix, a new
// DataStore is created under the original name and all streams are copied into it.
public class UpgradePackDataStore {
  Frame parent;
  DataStore dataStore;

  // Check to ensure that the passed in prefix is not in use by any of the given files.
  boolean isSuffixFree(String prefix, File[] files) {
    boolean freeSuffix = true;
    File test;
    // A name counts as taken when the prefix plus the file's name already exists in that file's
    // own directory, so log files are checked where they live.
    for (int i = 0; i < files.length; i++) {
      test = new File(files[i].getParent(), prefix + files[i].getName());
      if (test.exists()) {
        freeSuffix = false;
        break;
      }
    }
    return freeSuffix;
  }

  // This is used to perform either an upgrade/pack.
  boolean migrateStore(boolean performUpgrade) {
    DataStore migrateStore = null;
    DataStore finalStore = null;
    File[][] renamePairs = null;
    File originalStoreFile;
    File newStoreFile;
    File renameFromFile;
    File renameToFile;
    File[] dataStoreFiles;
    // Get the rollback renaming files ready.
    boolean successfulRollback = true;
    int renamed = 0;
    int i;
    boolean renameSuccessful = true;
    // The dataStore block size.
    int blockSize;

    // Perform the upgrade here.
    try {
      // Get the original file name and its path.
      originalStoreFile = new File(dataStore.
                                   getFileName());
      // Get all file names associated with the DataStore (log files, etc).
      dataStoreFiles = getDataStoreFiles(dataStore);
      // Get the block size of the dataStore to be migrated.
      blockSize = dataStore.getBlockSize();
      // Find a file name prefix that is not yet in use.
      String newFileSuffix = null;
      boolean freeSuffix = false;
      // Counts up from 1 until a prefix collides with none of the files; the loop has no upper
      // bound.
      for (int j = 1; !freeSuffix; j++) {
        newFileSuffix = Res.bundle.format(199, new Integer(j));
        freeSuffix = isSuffixFree(newFileSuffix, dataStoreFiles);
      }
      // Shutdown the old DataStore, renaming it right after the shutdown occurs.
      try {
        // If shutdown fails nothing has been renamed yet, so returning here leaves the store's
        // files as they were.
        dataStore.shutdown();
      } catch (Exception ex) { // Shutdown failed. Store could be in use.
        DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
                                                   Res.bundle.getString(
            200), JOptionPane.WARNING_MESSAGE);
        return false;
      }
      // Create a matrix of File objects to hold file names for rollback renaming.
      renamePairs = new File[dataStoreFiles.length][2];

      // Rename each of the original DataStore files with the new file name prefix.
      for (i = 0; i < dataStoreFiles.length; i++) {
        // renamePairs is filled only for successful renames, so its first "renamed" entries are
        // exactly the files to restore. The loop stops at the first failure.
        renameFromFile = dataStoreFiles[i];
        renameToFile = new File(dataStoreFiles[i].getParent(),
                                newFileSuffix + dataStoreFiles[i].getName());
        renameSuccessful = renameFromFile.renameTo(renameToFile);
        if (renameSuccessful) {
          renamePairs[renamed][0] = renameFromFile;
          renamePairs[renamed][1] = renameToFile;
          renamed++;
        } else
          break;
      }
      // If any rename fails, rollback all renamed files in order of ascending index.
      if (!renameSuccessful) {
        DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
            Res.bundle.getString(201),
            JOptionPane.WARNING_MESSAGE);
        File renameFrom;
        for (i = 0; i < renamed; i++) {
          renameFrom = new File(renamePairs[i][1].toString());
          successfulRollback = successfulRollback && renameFrom.renameTo(
              renamePairs[i][0]);
        }
        return false;
      }
      // Create a new File object to record the new DataStore name.
      newStoreFile = new File(originalStoreFile.getParent(),
                              newFileSuffix + originalStoreFile.getName());
      // Open a connection to the old DataStore and gather all of the streams.
      migrateStore = new DataStore();
      migrateStore.setFileName(newStoreFile.toString());
      migrateStore.setUserName(DataStoreExplorerController.
          lastUser);
      ( (DataStoreConnection) migrateStore).open();

      // Check if the old DataStore has a TxManager.
      TxManager oldMgr = null;
      TxManager migrateMgr = null;
      // The settings are read from the renamed store and copied into a fresh TxManager for the new
      // store.
      if (migrateStore.getTxManager() != null) {
        oldMgr = migrateStore.getTxManager();
        migrateMgr = new TxManager();
        migrateMgr.setALogDir(oldMgr.getALogDir());
        migrateMgr.setBLogDir(oldMgr.getBLogDir());
        migrateMgr.setMaxLogSize(oldMgr.getMaxLogSize());
        migrateMgr.setCheckFrequency(oldMgr.getCheckFrequency());
        migrateMgr.setMaxOpenLogs(oldMgr.getMaxOpenLogs());
        migrateMgr.setRecordStatus(oldMgr.isRecordStatus());
        migrateMgr.setSoftCommit(oldMgr.isSoftCommit());
      }
      // Create a new DataStore with the same name, block size, and TxManager as the one that is
      // being migrated.
      finalStore = new DataStore();
      ( (DataStoreConnection) finalStore).setFileName(originalStoreFile.
          toString());
      finalStore.setBlockSize(blockSize);
      ( (DataStoreConnection) finalStore).setUserName(DataStoreExplorerController.
          lastUser);
      // Create then shutdown leaves an empty store under the original name and block size. The
      // TxManager is attached after that and before the streams are copied.
      finalStore.create();
      finalStore.shutdown();
      if (migrateMgr != null)
        finalStore.setTxManager(migrateMgr);

      // Now that the finalStore has been created under the original name, copy the streams
      // from the renamed DataStore into it.
      ( (DataStoreConnection) migrateStore).copyStreams("", "*", finalStore, "",
          0, null);
      // Both stores are shut down; the renamed store stays on disk under the prefixed name.
      finalStore.shutdown();
      migrateStore.shutdown();
    } catch (Exception e) {
      if (finalStore != null) {
        try {
          finalStore.shutdown();
        } catch (Exception ex) {}
      }
      if (migrateStore != null) {
        try {
          migrateStore.shutdown();
        } catch (Exception ex) {}
      }
      // Put the renamed original files back under their original names.
      for (i = 0; i < renamed; i++) {
        renamePairs[i][0].delete();
        successfulRollback = renamePairs[i][1].renameTo(renamePairs[i][0]) &&
            successfulRollback;
      }
      DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
          Res.bundle.format(202,
                            e.toString()),
          JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // Upgrade and pack differ only in the message shown; both report the path of the renamed
    // original store.
    if (!performUpgrade)
      DataStoreExplorerController.displayMessage(Res.bundle.getString(204),
          Res.bundle.format(206,
                            newStoreFile.toString()),
          JOptionPane.WARNING_MESSAGE);
    else
      DataStoreExplorerController.displayMessage(Res.bundle.getString(203),
          Res.bundle.format(205,
                            newStoreFile.toString()),
          JOptionPane.WARNING_MESSAGE);
    return true;
  }

  // Return the file names of the DataStore. This will gather the file names of the DataStore, its
  // log files (if any), and TxManager log files (if any).
  public static File[] getDataStoreFiles(DataStore ds) {
    File[] fileList = null;
    Vector vec = new Vector();
    // Any exception in this block is ignored, and the returned array holds only the files found
    // before it, possibly none.
    try {
      File aLogDir, bLogDir, aLog, bLog, dsFile;
      String aDirPath = null, bDirPath = null;
      aLogDir = bLogDir = aLog = bLog = null;
      dsFile = new File(ds.getFileName());
      File dsDir = new File(dsFile.getParent());
      // The same name filter selects files in the store's directory and in both log directories.
      DataStoreFileFilter dsf = new DataStoreFileFilter(dsFile.getName());
      String[] otherFiles = dsDir.list(dsf);
      // Add each associated log or resource file to the vector of file names.
      for (int i = 0; i < otherFiles.length; i++)
        vec.addElement(new File(dsFile.getParent(), otherFiles[i]));
      TxManager txMgr = ds.getTxManager();
      if (txMgr != null) {
        // Check aLog- and bLogDir. Set a File object for each.
        aDirPath = txMgr.getALogDir();
        if (aDirPath != null && aDirPath.length() > 0)
          aLogDir = new File(aDirPath);
        bDirPath = txMgr.getBLogDir();
        if (bDirPath != null && bDirPath.length() > 0)
          bLogDir = new File(bDirPath);
        // Gather all TxManager log files located in the a-LogDir.
        if (aLogDir != null) {
          String[] aFiles = aLogDir.list(dsf);
          for (int i = 0; aFiles != null && i < aFiles.length; i++) {
            aLog = new File(aLogDir.toString(), aFiles[i]);
            // Files already collected, compared with File.equals, are not added twice, as when a
            // log directory is the store's own directory.
            if (vec.indexOf(aLog) == -1)
              vec.addElement(aLog);
          }
        }
        // Gather all TxManager log files located in the b-LogDir.
        if (bLogDir != null) {
          String[] bFiles = bLogDir.list(dsf);
          for (int i = 0; bFiles != null && i < bFiles.length; i++) {
            bLog = new File(bLogDir.toString(), bFiles[i]);
            if (vec.indexOf(bLog) == -1)
              vec.addElement(bLog);
          }
        }
      }
    } catch (Exception ex) {}
    // Copy the vector into the File array and return.
    fileList = new File[vec.size()];
    for (int i = 0; i < vec.size(); i++)
      fileList[i] = (File) vec.elementAt(i);
    return fileList;
  }

  // Perform an upgrade routine. The upgrade process is exactly the same as the pack process.
  public boolean upgrade() {
    return migrateStore(true);
  }

  // Perform a pack routine.
  public boolean pack() {
    return migrateStore(false);
  }

  public UpgradePackDataStore(Frame parent, DataStore dataStore) {
    this.parent = parent;
    this.dataStore = dataStore;
  }
}
