/*
 * Closes the query dialog on any action event by passing that event to QueryDialog.dismiss.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QueryDialogActionForwarder
    implements ActionListener
{
  QueryDialogActionForwarder(QueryDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.dismiss(e);
  }

  QueryDialog adaptee;
}
