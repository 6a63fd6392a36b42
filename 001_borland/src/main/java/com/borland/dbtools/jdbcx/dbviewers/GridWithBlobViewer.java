/*
 * Wraps a JdbTable in a table scroll pane and passes column selection on to a companion
 * BlobViewer. A column-model listener stays with the table across data set changes. Each time the
 * selected column changes, the grid, its data set and that column's name go to the BlobViewer.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.jdbcx.blobviewer.BlobViewer;
import com.borland.dx.dataset.DataSet;

import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

public class GridWithBlobViewer extends TableScrollPane
implements TableColumnModelListener {  JdbTable table;
  /**
   * May be null; selection changes are then ignored.
   */
  BlobViewer blobViewer = null; // The companion BlobViewer
  boolean busy = false;

  void handleMouse(MouseEvent e) {  }

  private void buildLayout()  { 
    table = new JdbTable();
    addMouseListener(new GridWithBlobClickListener(this)); 
    getViewport().add(table);
    // Registers on the first column model. setDataSet moves the registration when the model is
    // replaced.
    table.getColumnModel().addColumnModelListener(this);
  }

  public GridWithBlobViewer(BlobViewer blobViewer)  {
    super(); 
    this.blobViewer = blobViewer;
    buildLayout();
  } 

  public void setDataSet(DataSet dataSet)
  {
    // Setting the data set rebuilds the column model, so listen to the new one
    table.getColumnModel().removeColumnModelListener(this);
    table.setDataSet(dataSet); 
    table.getColumnModel().addColumnModelListener(this);
  }
  /**
   * The listener interface requires these callbacks; only selection changes lead to any action.
   */
  public void columnAdded(TableColumnModelEvent e)
  {
  }
  public void columnRemoved(TableColumnModelEvent e)
  {
  }
  public void columnMoved(TableColumnModelEvent e)
  {
  }
  public void columnMarginChanged(ChangeEvent e)
  {
  }
  public void columnSelectionChanged(ListSelectionEvent e)
  {
    if (blobViewer == null)
      return; 
    // Clearing the selection also fires this event. No column is selected then, so the BlobViewer
    // is left as it was.
    int col = table.getSelectedColumn();
    if (col == -1)
      return;  
    // getSelectedColumn and getColumnName both use view column order, so the name matches the
    // column as it is displayed.
    String colName = table.getColumnName(col);
    blobViewer.setGridDataAndCol(table, table.getDataSet(), colName);
  }
}
