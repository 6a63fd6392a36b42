/*
 * Runnable that disables the window owning the import thread's progress dialog, blocking input to
 * it.
 */
package com.borland.dbtools.datastoreexplorer;

class DisableDialogTask
    implements Runnable
{
  TableImportThread runner;
  DisableDialogTask(TableImportThread runner) {
    this.runner = runner;
  }
  public void run() {
    runner.progressDialog.owner.setEnabled(false);
  }
}
