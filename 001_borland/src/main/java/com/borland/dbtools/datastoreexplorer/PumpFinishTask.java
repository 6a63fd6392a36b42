/*
 * Closes an import run: refreshes the owner's tree, selects the first store if one is named,
 * re-enables the owner window and disposes the progress dialog.
 */
package com.borland.dbtools.datastoreexplorer;

class PumpFinishTask
    implements Runnable
{
  TableImportThread runner;
  PumpFinishTask(TableImportThread runner) {
    this.runner = runner;
  }
  public void run(){
        runner.progressDialog.owner.treeControl.updateTree();
        if(runner.progressDialog.getFirstStoreName()!=null){
          runner.progressDialog.owner.treeControl.selectStoreByName(runner.progressDialog.getFirstStoreName(),true);
        }

        // Undoes the disabling done by DisableDialogTask before the dialog goes away.
        runner.progressDialog.owner.setEnabled(true);
        runner.progressDialog.dispose();

  }
}
