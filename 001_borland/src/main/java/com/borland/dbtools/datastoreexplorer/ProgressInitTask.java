/*
 * Resets the import progress bar to zero, sets its maximum to the row count of the import-tables
 * data set, and turns on its text label.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dx.dataset.DataSet;

class ProgressInitTask implements Runnable {
   TableImportThread runner;

   ProgressInitTask(TableImportThread runner) {
      this.runner = runner;
   }

   public void run() {
      runner.progressDialog.progressBar.setMinimum(0);
      // If reading the row count fails, the exception is swallowed and the bar keeps its previous
      // maximum.
      try {
         runner.progressDialog.progressBar.setMaximum(((DataSet)QueryDataModule.getDataModule().
               getImportTablesDataSet()).getRowCount());
      }
      catch (Exception ex) {}
      runner.progressDialog.progressBar.setValue(0);
      runner.progressDialog.progressBar.setString("");
      runner.progressDialog.progressBar.setStringPainted(true);
   }
}
