/*
 * Lists each column of a table stream with its name and data type name in a two-column grid. open
 * reads the stream properties for the node's directory row and refills a reused in-memory data
 * set. It skips the rebuild when the same node is opened again without a close in between. close
 * deletes the rows and forgets the node, so the next open always rebuilds.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.StreamProperties;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TablePropertiesViewer
    extends JPanel
    implements Viewer {
  TableDataSet dataSet;
  JdbTable table;
  TableScrollPane scrollPane;
  /**
   * The node whose columns the data set currently holds; null after close.
   */
  DirectoryTreeNode currentNode;
  BorderLayout layout = new BorderLayout();
  Column[] columns;
  Column columnNameColumn;
  Column dataTypeColumn;


  public TablePropertiesViewer() {
    table = new JdbTable();
    scrollPane = new TableScrollPane();
    dataSet = new TableDataSet();
    columnNameColumn = new Column();
    dataTypeColumn = new Column();
    try {
      buildUi();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void buildUi() throws Exception {
    this.setLayout(layout);
    table.setDataSet(dataSet);
    table.setRowHeaderVisible(false);
    columnNameColumn.setCaption(Res.bundle.getString(Res.columnNameColumn));
    columnNameColumn.setColumnName("columnName");
    columnNameColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
    dataTypeColumn.setCaption(Res.bundle.getString(Res.dataTypeColumn));
    dataTypeColumn.setColumnName("dataType");
    dataTypeColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
    dataSet.setColumns(new Column[] {columnNameColumn, dataTypeColumn});
    scrollPane.getViewport().add(table, null);
    this.add(scrollPane, BorderLayout.CENTER);

  }

  public boolean isTypeSupported(DirectoryTreeNode node) {
    if (node instanceof DataSetTreeNode &&
        ( (DataSetTreeNode) node).getDataStoreType() == (short) 0x8000) {
      return true;
    }
    return false;
  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {
    try {
      // Compared by identity, so an equal but distinct node object still triggers a rebuild.
      if (currentNode != node) {
        StreamProperties props = ( (DataStoreConnection) dataStore).
            getStreamProperties( ( (DataSetTreeNode) node).getDirectoryRow());
        dataSet.open();
        dataSet.empty();
        columns = props.getColumns();
        // Unlike the index viewers, this lists every returned column, including the last.
        for (int i = 0; i < columns.length; ++i) {
          dataSet.insertRow(false);
          dataSet.setString("columnName", columns[i].getColumnName());
          dataSet.setString("dataType",
                            com.borland.dx.dataset.Variant.typeName(columns[i].getDataType()));
          dataSet.post();
        }
        currentNode = node;
      }
      else {
        dataSet.open();
      }
      // Moves to the first row so the table opens at the top of the list.
      dataSet.first();
      table.setDataSet(dataSet);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void close() {
    try {
      // Skipped when the data set is already closed, so close may be called twice; currentNode is
      // cleared either way.
      if (dataSet.isOpen()) {
        dataSet.deleteAllRows();
        dataSet.close();
      }
    }
    catch (DataSetException e) {
      e.printStackTrace();
    }
    currentNode = null;
  }

  public String getTabName() {
    return Res.bundle.getString(Res.infoTabName);
  }
}
