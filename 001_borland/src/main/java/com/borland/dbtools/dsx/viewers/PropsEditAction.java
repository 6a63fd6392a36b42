/*
 * Lets the user edit the extended properties of the current connections row in a dialog. It builds
 * a database description from that row's URL, driver and stored properties, and hands it to both
 * the viewer's cell editor and the dialog. On OK it writes the edited properties back to the row.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.dbtools.datastoreexplorer.QueryDataModule;
import com.borland.dbtools.jdbcx.dbviewers.ExtendedPropsEditor2;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Opens the extended properties editor for the current connection row.
 */
class PropsEditAction implements ActionListener {
  final ConnectionsViewer owner;
  private final ExtendedPropsEditor2 editor;
  private final JButton button;

  PropsEditAction(ConnectionsViewer owner, ExtendedPropsEditor2 editor,
                  JButton button) {
    this.owner = owner;
    this.editor = editor;
    this.button = button;
  }

  public void actionPerformed(ActionEvent e) {
    try {
      DatabaseInfo db =
          new DatabaseInfo(owner.connectionsDataSet.getString(
              QueryDataModule.urlColumnString),
                           owner.connectionsDataSet.
                           getString(QueryDataModule.
                                     driverColumnString), null, null);
      db.setExtendedProperties(owner.connectionsDataSet.
                               getString(QueryDataModule.
                                         propertiesColumnString));
      owner.cellEditor.setDatabase(db);
      editor.setDatabase(db);
      editor.setLocationRelativeTo(button);
      editor.show();
      // The result is read as soon as show returns. Only an OK writes the restringified properties
      // back and refreshes the whole table model, so the properties cell repaints.
      if(editor.isOK()) {
        owner.connectionsDataSet.setString(
            QueryDataModule.propertiesColumnString,
            db.getStringifiedExtendedProperties());
        ((AbstractTableModel) ( (JTable) owner.connectionsTable).getModel()).
            fireTableDataChanged();
      }

    }
    catch(Exception ex) {
      // Any failure, including a table model that is not an AbstractTableModel, is printed and
      // otherwise ignored.
      ex.printStackTrace();
    }
  }
}
