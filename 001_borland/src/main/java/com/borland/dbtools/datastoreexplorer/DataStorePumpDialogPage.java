package com.borland.dbtools.datastoreexplorer;

/**
 * A page of the DataStorePumpDialog wizard.
 */
interface DataStorePumpDialogPage {

  /**
   * Called each time the dialog shows this page.
   */
  public void pageInvoked();
}
