/*
 * Advances the import progress bar by one step and labels it with the whole percentage done.
 */
package com.borland.dbtools.datastoreexplorer;

class ProgressIncrementTask implements Runnable {
   TableImportThread runner;

   ProgressIncrementTask(TableImportThread runner) {
      this.runner = runner;
   }

   public void run() {
      int value = runner.progressDialog.progressBar.getValue();
      runner.progressDialog.progressBar.setValue(++value);

      // Integer division rounds down, e.g. maximum 3 and value 2 give "66%"; a maximum of 0 makes
      // this division throw.
      String labelText = Integer.toString(
              100 * value / runner.progressDialog.progressBar.getMaximum());
      labelText += "%";
      runner.progressDialog.progressBar.setString(labelText);

   }
}
