/*
 * Shows the properties of one index: its name, case sensitivity, uniqueness and filter class as
 * caption/value label pairs, plus a table of its key columns with an ascending flag for each. The
 * constructor lays out the panel and defines the two columns of a reusable in-memory data set.
 * open reads the index's StreamProperties through the store connection, empties and refills that
 * data set, and then binds it to the table. close closes the data set and unbinds the table.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.StreamProperties;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.datastoreexplorer.DataSetSubTreeNode;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class IndexPropertiesViewer
    extends JPanel
    implements Viewer {
  GridBagLayout layout;
  JLabel indexNameLabel;
  JLabel indexNameValue;
  JLabel caseSensitiveLabel;
  JLabel caseSensitiveValue;
  JLabel filterClassValue;
  JLabel uniqueValue;
  JdbTable table;
  TableScrollPane scrollPane;
  Column ascendingColumn;
  Column columnNameColumn;
  /**
   * These key names tie the Column definitions in initLayout to the setString and setBoolean calls
   * in open; renaming one without the other breaks the row fill.
   */
  static String columnNameKey = "columnName";
  static String ascendingColumnName = "ascending";
  JLabel uniqueLabel;
  JLabel filterClassLabel;
  /**
   * Created once and reused for every index shown; open empties it before refilling.
   */
  TableDataSet dataSet = new TableDataSet();

  public IndexPropertiesViewer() {
    layout = new GridBagLayout();
    indexNameLabel = new JLabel();
    indexNameValue = new JLabel();
    caseSensitiveLabel = new JLabel();
    caseSensitiveValue = new JLabel();
    scrollPane = new TableScrollPane();
    table = new JdbTable();
    columnNameColumn = new Column();
    ascendingColumn = new Column();
    uniqueLabel = new JLabel();
    uniqueValue = new JLabel();
    filterClassLabel = new JLabel();
    filterClassValue = new JLabel();
    try {
      initLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initLayout() throws Exception {
    this.setLayout(layout);
    indexNameLabel.setText(Res.bundle.getString(Res.indexName));
    uniqueLabel.setText(Res.bundle.getString(Res.uniqueLabel));
    caseSensitiveLabel.setText(Res.bundle.getString(Res.caseSensitive));
    filterClassLabel.setText(Res.bundle.getString(Res.filterClass));
    // Rows 0 to 3 each pair a caption in grid column 0 with its value in grid column 1; the scroll
    // pane below spans both columns.
    this.add(indexNameLabel,
             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(indexNameValue,
             new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(caseSensitiveLabel,
             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(caseSensitiveValue,
             new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(uniqueLabel,
             new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(uniqueValue,
             new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(filterClassLabel,
             new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    this.add(filterClassValue,
             new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
    // Weights of 1.0 in both directions give the column table all the spare space in the panel.
    this.add(scrollPane,
             new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    scrollPane.getViewport().add(table, null);
    columnNameColumn.setCaption(Res.bundle.getString(Res.columnNameColumn));
    columnNameColumn.setColumnName(columnNameKey);
    columnNameColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
    ascendingColumn.setCaption(Res.bundle.getString(Res.ascendingColumn));
    ascendingColumn.setColumnName(ascendingColumnName);
    ascendingColumn.setDataType(com.borland.dx.dataset.Variant.BOOLEAN);
    dataSet.setColumns(new Column[] {columnNameColumn, ascendingColumn});
  }

  public boolean isTypeSupported(DirectoryTreeNode node) {
    // A node qualifies only if it is a data set sub-node whose store type equals this constant;
    // IndexViewer applies the same test, so both viewers offer themselves for the same nodes.
    if (node instanceof DataSetSubTreeNode &&
        ( (DataSetSubTreeNode) node).getDataStoreType() == -16377) {
      return true;
    }
    return false;
  }

  public void close() {
    try {
      // The data set is closed before the table is unbound; if closing throws, the unbind is
      // skipped.
      dataSet.close();
      table.setDataSet(null);
    }
    catch (DataSetException e) {
      e.printStackTrace();
    }
  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {
    try {
      StreamProperties props = ( (DataStoreConnection) dataStore).
          getStreamProperties( ( (DataSetTreeNode) node).getDirectoryRow());
      Column[] columnArray = props.getColumns();
      boolean[] ascendingArray = props.getDescending();
      // The descending flags are used only when there is one per listed column, that is, one fewer
      // than getColumns returns; otherwise every row shows ascending. Example: 3 columns with
      // flags {false, true} give two rows, ascending true then false, while flags of length 3
      // would be ignored.
      boolean initAscendingFlag = ascendingArray != null &&
          ascendingArray.length == (columnArray.length - 1);
      dataSet.open();
      // Clears rows left from a previously shown index, since the same data set is reused across
      // calls.
      dataSet.empty();
      // The loop stops at length minus one, so the last entry of columnArray is never listed.
      for (int i = 0; i < columnArray.length - 1; ++i) {
        dataSet.insertRow(false);
        dataSet.setString(columnNameKey, columnArray[i].getColumnName());
        dataSet.setBoolean(ascendingColumnName,
                           initAscendingFlag ?
                           !props.isDescending(i) : true);
        dataSet.post();
      }
      table.setDataSet(dataSet);
      // A primary index shows the primary-key caption instead of a stored name; a null or empty
      // name shows the "none" caption.
      if (props.isPrimary()) {
        indexNameValue.setText(Res.bundle.getString(Res.primaryKey));
      }
      else {
        String name = props.getIndexName();
        indexNameValue.setText( (name != null && name.length() != 0) ? name :
                               Res.bundle.getString(Res.noIndexName));
      }
      // The label asks whether the index is case sensitive, so the property is inverted: a
      // case-insensitive index shows No.
      caseSensitiveValue.setText(props.isCaseInsensitive() ?
                                 Res.bundle.getString(Res.no) :
                                 Res.bundle.getString(Res.yes));
      uniqueValue.setText(props.isUnique() ? Res.bundle.getString(Res.yes) :
                          Res.bundle.getString(Res.no));
      String filterClassName = props.getFilterClassName();
      // A missing filter class reuses the same "none" caption as a missing index name.
      if (filterClassName == null) {
        filterClassName = Res.bundle.getString(Res.noIndexName);
      }
      filterClassValue.setText(filterClassName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getTabName() {
    return Res.bundle.getString(Res.infoTabName);
  }
}
