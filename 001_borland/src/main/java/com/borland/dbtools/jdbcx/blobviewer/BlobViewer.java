package com.borland.dbtools.jdbcx.blobviewer;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.util.Vector;

/**
 * <p>Title: BlobViewer</p>
 * <p>Description: BlobViewer displays a blob in its own top level window</p>
 * 
 */

public class BlobViewer {

  /** the frame to invoke */
  BlobViewerFrame frame;

  /** the name of the current column */
  String column = null;

  /** the dataSet the blobviewer was invoked from */
  DataSet dataSet = null;

  /** the JdbTable the blobviewer was invoked from */
  JdbTable table = null;

  /** the list of existing blob viewers */
  private static Vector viewers = new Vector();


  /**
   * static method to register and instantiate the viewer.
   * This method will return null if the passed parameters point to an
   * already existing blobviewer. The registration is synchronized
   * @param table invoking table to connect to
   * @param dataSet invoking dataSet to connect to
   * @param column column name to render in the blobviewer
   */
  public static BlobViewer invokeBlobViewer(JdbTable table, DataSet dataSet,
      String column) {
    // Returns null when an equal viewer is already registered. A call with all three arguments
    // null skips the check and always creates and registers a new viewer.
    BlobViewer currentViewer = null;
    if ((table == null && dataSet == null && column == null) ||
        (!hasViewer(table, dataSet, column))) {
      currentViewer = new BlobViewer(table, dataSet, column);
      // The list is shared by every viewer, so each change to it is made under its lock.
      synchronized(viewers) {
        viewers.addElement(currentViewer);
      }
    }
    return currentViewer;
  }


  /**
   * static method to determine if there is already a blobviewer
   * registered with a the given destination parameters
   * @param table invoking table to connect to
   * @param dataSet invoking dataSet to connect to
   * @param column column name to render in the blobviewer
   * @return true if there is already an equivalent viewer registered
   */
  private static boolean hasViewer(JdbTable table, DataSet dataSet, String column) {
    // Any null argument makes equals throw. That is caught and reported as false, so such a call
    // never matches an existing viewer. Table, column and dataSet must all match.
    try {
      synchronized(viewers) {
        for (int i = 0; i < viewers.size(); i++) {
          BlobViewer viewer = (BlobViewer)viewers.elementAt(i);
          if (table.equals(viewer.getTable()) && column.equals(viewer.getColumn()) && dataSet.equals(viewer.getDataSet()))
            return true;
        }
      }
    } catch (Exception ex) {
      // null column can throw exception
    }
    return false;
  }


  /**
   * static method unregister the specified viewer
   * This method is called when the blobviewer
   * is closing
   * The unregistration is synchronized
   * @param currentViewer the viewer to remove from the list
   */
  private static void removeViewer(BlobViewer currentViewer) {
    synchronized(viewers) {
      // Matches by equals and removes only the first hit; a viewer not in the list is ignored.
      for (int i = 0; i < viewers.size(); i++) {
        BlobViewer viewer = (BlobViewer)viewers.elementAt(i);
        if (currentViewer.equals(viewer)) {
          viewers.removeElementAt(i);
          return;
        }
      }
    }
  }


  /**
   * dispose the currently invoked blobviewer
   * This method is called when the invoking table
   * is closing
   */
  void dispose() {
    // Called when the invoking table's top-level window starts closing.
    frame.dispose();
  }


  /**
   * unregister the current blobviewer
   * This method is called when the blobviewer is closing
   */
  void unregister() {
    removeViewer(this);
  }


  /**
   * get the column associated with this blobviewer
   * @return column name string
   */
  String getColumn() {
    return column;
  }


  /**
   * get the dataSet associated with this blobviewer
   * @return dataSet reference
   */
  DataSet getDataSet() {
    return dataSet;
  }


  /**
   * get jdbTable associated with this blobviewer
   * @return table reference
   */
  JdbTable getTable() {
    return table;
  }


  /**
   * attach this blobviewer to the specified table/dataSet/column
   */
  void attach(JdbTable currentTable, DataSet currentDataSet, String currentColumn) {
    // Table and dataSet are replaced first. With no dataSet or no column only the caption changes,
    // and the previous column name is kept.
    table = currentTable;
    dataSet = currentDataSet;
    if (dataSet == null || currentColumn == null){
      frame.setNoColumnCaption();
    } else {
      setColumn(currentColumn);
      try {
        // A failure to register the close listener is ignored. The viewer is then not cleared when
        // the dataSet closes.
        new BlobViewerOpenAdapter().init(this);
      } catch (Exception ex) {
      }
    }

    // add a disposal handler for the top-level parent of the table
    if (getTable() != null) {
      // Climb to the enclosing Window. A table that is not inside any window gets no disposal
      // handler.
      Component parent = getTable().getParent();
      while (parent != null && !(parent instanceof Window))
        parent = parent.getParent();
      if (parent != null)
        ((Window)parent).addWindowListener(new BlobViewerDisposeListener(this));
    }
  }


  /**
   * get the associated frame
   * @return frame object
   */
  public Frame getFrame() {
    return frame;
  }


  /**
   * get visible state
   * @return current visible state
   */
  public boolean isVisible() {
    return frame.isVisible();
  }


  /**
   * set visible state
   * @param visible visible state to set to
   */
  public void setVisible(boolean visible) {
    frame.setVisible(visible);
  }


  /**
   * set column to display in the blobviewer
   * @param column column name to display
   */
  public void setColumn(String column) {
    // column must be non-null. Nothing renders while dataSet is null, or when the name equals the
    // current column name.
    if (!column.equals(this.column) && dataSet != null) {
      this.column = column;
      // check for a valid column and data
      if (dataSet != null && this.column != null) {
        // determine the appropriate blob viewer and render
        Column col = null;
        try {
          // An unknown column name is treated like a missing column and shown as text.
          col = dataSet.getColumn(this.column);
        } catch (Exception ex) {
          col = null;
        }
        if (col != null) {
          // data type 12 is rendered as an image, everything else as text
          switch (col.getDataType()) {
            case 12:
              frame.showImage(dataSet, column);
              break;
            default:
              frame.showText(dataSet, column);
          }
        } else
          frame.showText(dataSet, column);
      }
    }
  }


  /**
   * set dataSet to attach to and initial column to display
   * @param table   table to connect blobviewer to
   * @param dataSet dataSet to connect blobviewer to
   * @param column  column to render in the blobviewer
   */
  public void setGridDataAndCol(JdbTable table, DataSet dataSet, String column) {
    attach(table, dataSet, column);
  }


  /**
   * private, constructs a BlobViewer object
   * @param table invoking table
   * @param dataSet dataSet to connect to
   * @param column name of column to render in blobviewer
   */
  private BlobViewer(JdbTable table, DataSet dataSet, String column) {
    // The frame must exist before attach, which may set its caption or bind its content.
    frame = new BlobViewerFrame();
    attach(table, dataSet, column);
    frame.addWindowListener(new BlobViewerUnregisterListener(this));
    frame.validate();
    // Only viewers bound to a table show themselves. Otherwise the caller shows the frame through
    // setVisible or getFrame.
    if (getTable() != null)
      frame.setVisible(true);
  }
}
