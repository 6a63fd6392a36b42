/*
 * Copies a list of tables into stores on a background thread while keeping a progress dialog up to
 * date. It reads each row of the shared import-tables dataset and hands that row's store name,
 * SQL, flags and table description to the dialog's dataPump. Each step that touches the UI or the
 * store runs on the event thread through invokeAndWait, so this thread waits for each one. The
 * dialog's cancelled flag is read between tables, and firstStoreName is written back to the
 * dialog. When the loop ends, the dataset is emptied and closed before the finish task runs.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbswing.DBUtilities;
import com.borland.dx.dataset.TableDataSet;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class TableImportThread
    extends Thread {
  ImportProgressDialog progressDialog;

  public void run() {
    // show dialog
    try {
      // invokeAndWait blocks until the disable task has finished on the event thread, so the
      // dialog is disabled before any copy starts. A failure here is ignored and the import goes
      // on.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          new DisableDialogTask(TableImportThread.this).run();
        }
      });
    } catch (Exception e) {}

    // execute import
    TableDataSet tds = QueryDataModule.getDataModule().
        getImportTablesDataSet();

    try {
      // The dataset is opened only if needed. first() moves the cursor to the first row, so the
      // loop always starts there even if the cursor was left somewhere else.
      if (!tds.isOpen()) {
        tds.open();
      }
      tds.first();

      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            new ProgressInitTask(TableImportThread.this).run();
          }
        });
      } catch (Exception e) {}

      // iterate over rows and copy tables
      Runnable progressUpdate = new Runnable() {
        public void run() {
          new ProgressIncrementTask(TableImportThread.this).run();
        }
      };

      // inBounds turns false once next() moves past the last row. An empty dataset skips the loop
      // entirely.
      while (tds.inBounds()) {
        String storeName = tds.getString(QueryDataModule.storeNameColumnString);
        String sql = tds.getString(QueryDataModule.sqlColumnString);
        boolean saveEnable = tds.getBoolean(QueryDataModule.
                                            enableSaveColumnString);
        boolean refreshEnable = tds.getBoolean(QueryDataModule.
                                               enableRefreshColumnString);
        boolean createIndexes = tds.getBoolean(QueryDataModule.
                                               createIndexesColumnString);
        TableDesc td = (TableDesc) tds.
            getObject(QueryDataModule.tableDescColumnString);

        progressDialog.statusLabel.setText(Res.bundle.format(146,
            td.getTable(), storeName));

        // A failed table shows a message and the loop moves on to the next row. firstStoreName
        // keeps the first store copied without error. The copy runs on the event thread as well,
        // since the tree reads the store there and the store serves one thread at a time.
        try {
          // The Callable lets copyTable's checked exceptions be captured inside the FutureTask
          // instead of escaping on the event thread. get() then rethrows them as an
          // ExecutionException, whose cause goes into the message.
          FutureTask copy = new FutureTask(new Callable() {
            public Object call() throws Exception {
              progressDialog.dataPump.copyTable(storeName, sql, td, createIndexes,
                                                refreshEnable,
                                                saveEnable);
              return null;
            }
          });
          SwingUtilities.invokeAndWait(copy);
          // invokeAndWait has already waited for the copy, so get() returns at once; its only job
          // is to surface a failure.
          copy.get();
          // Example: if table A fails and then B and C succeed, firstStoreName ends up as B's
          // store.
          if (progressDialog.firstStoreName == null)
            progressDialog.firstStoreName = storeName;
        } catch (ExecutionException e) {
          JOptionPane.showMessageDialog(progressDialog,
                                        DBUtilities.getWrappedText("" +
              Res.bundle.format(147, td) + e.getCause()),
                                        Res.bundle.getString(21),
                                        JOptionPane.INFORMATION_MESSAGE);
        }

        // update progress status
        try {
          SwingUtilities.invokeAndWait(progressUpdate);
        } catch (Throwable t) {}

        // Terminate import
        if (progressDialog.cancelled) {
          // This is reached only after the current copy and its progress step, so a cancel takes
          // effect between tables, never during one.
          break;
        }

        tds.next();
      }
    } catch (Exception e) {
      // Errors outside a single copy end the whole loop with one message. These include opening
      // the dataset, reading a column, or being interrupted while waiting.
      JOptionPane.showMessageDialog(progressDialog,
                                    DBUtilities.getWrappedText(e.
          toString()), Res.bundle.getString(21), JOptionPane.INFORMATION_MESSAGE);
    }

    try {
      // This runs after a normal finish, a cancel or a failure, so the next import starts with an
      // empty list. Errors here are ignored.
      tds.deleteAllRows();
      tds.close();
    } catch (Exception e) {}

    try {
      // The finish task always runs last, after the dataset has been cleared.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          new PumpFinishTask(TableImportThread.this).run();
        }
      });
    } catch (Exception e) {}
  }

  public TableImportThread(ImportProgressDialog progressDialog) {
    this.progressDialog = progressDialog;
  }
}
