/*
 * Tab panel that shows the rows of one database table in an editable grid with a navigation
 * toolbar above it. setTable builds a select-all query for the given table through SqlTree, loads
 * it into a new QueryDataSet and attaches that data set to the grid, the toolbar and, when
 * present, the blob viewer. clearQueryDataSet detaches everything and closes the previous data
 * set, and setTable runs it before each reload. Layout is built once in the constructor, which
 * must store the blob viewer before initLayout creates the grid.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbswing.JdbNavToolBar;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.jdbcx.blobviewer.BlobViewer;
import com.borland.dbtools.jdbcx.common.Preferences;
import com.borland.dbtools.jdbcx.common.SqlTableInfo;
import com.borland.dbtools.jdbcx.common.SqlTree;
import com.borland.dbtools.jdbcx.metadata.TableInfo;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.sql.dataset.Database;
import com.borland.dx.sql.dataset.QueryDataSet;
import com.borland.dx.sql.dataset.QueryDescriptor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;

public class TableDataViewer extends JPanel implements ViewerHints
{
  /**
   * Holds the data set currently shown; it is replaced, not reused, each time a different table is
   * set.
   */
  QueryDataSet queryDataSet = null;

  private void initLayout() throws Exception
  {
    // The grid is created here rather than at its declaration because it needs the blob viewer,
    // which the constructor assigns first.
    grid = new GridWithBlobViewer(blobViewer);
    ((JToolBar) navToolBar).setFloatable(false);

    this.setLayout(layout);
    // The toolbar row has zero vertical weight, so the grid below (weight 1.0, filling both ways)
    // takes all extra height.
    this.add(navToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 125, 0));
    this.add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 227, 194));
    this.setMinimumSize(new Dimension(0, 0));
  }

  public String getTabText()
  {
    // ResTable holds "Data" at index 38.
    return (Res.bundle.getString(38));
  }

  /**
   * Detaches the grid and toolbar before closing the old data set, and resets tableInfo so the
   * next setTable reloads even for the same table object; errors from close are ignored.
   */
  public void clearQueryDataSet()
  {
    grid.setDataSet(null);
    tableInfo = null;
    grid.setDataSet(null);
    navToolBar.setDataSet(null);
    if ((queryDataSet != null) && (((DataSet) queryDataSet).isOpen()))
    {
      try
      {
        ((DataSet) queryDataSet).close();
      } catch (Exception ex)
      {
      }
    }
  }

  /**
   * Commits or discards any pending cell edit first, then reloads only when the given table object
   * differs by reference from the current one; tableInfo must be non-null in that case.
   */
  public void setTable(TableInfo tableInfo, boolean showNavToolbar)
  {
    ((JTable) grid.table).editingStopped(new ChangeEvent(this));

    boolean isBlobViewerShowing = false;
    // Grid and toolbar stay hidden while the data set is rebuilt; if loading throws before the
    // grid is shown again, both remain hidden.
    if (tableInfo != this.tableInfo)
    {

      ((JComponent) this.navToolBar).setVisible(false);
      if (this.blobViewer != null)
      {
        this.blobViewer.getFrame().isVisible();
        isBlobViewerShowing = true;
      }

      ((JComponent) this.grid).setVisible(false);

      clearQueryDataSet();
      this.tableInfo = tableInfo;

      queryDataSet = new QueryDataSet();

      // The SQL text comes from SqlTree: the shared tree is pointed at this table's database, set
      // up for a select of all columns of the table, then asked to generate the query.
      sqlTree.setDatabase(this.tableInfo.getDatabaseInfo().getDatabase());
      SqlTableInfo sqlTableInfo = new SqlTableInfo(this.tableInfo.getTableName(),
          this.tableInfo.getSchema(), this.tableInfo.getCatalog(), null);
      sqlTree.makeSelectStar(sqlTableInfo);
      String query = sqlTree.generateSql();

      // The transaction setting is read from Preferences on every load, so a changed preference
      // takes effect on the next table switch.
      this.tableInfo.getDatabaseInfo().getDatabase().setUseTransactions(Preferences.getUseTransactions());

      // Live-query preference chooses between metadata update 31 and 0, and the load option also
      // comes from Preferences.
      try
      {
        ((StorageDataSet) queryDataSet).setMetaDataUpdate(Preferences.getLiveQuery()
            ? 31 : 0);
        queryDataSet.setQuery(new QueryDescriptor(this.tableInfo.getDatabaseInfo().getDatabase(), query, null, true, Preferences.getLoadOption()));

        grid.setDataSet(queryDataSet);
        ((JComponent) this.grid).setVisible(true);
        navToolBar.setDataSet(queryDataSet);

        ((JComponent) this.navToolBar).setVisible(showNavToolbar);
        // The blob viewer is re-pointed at the new grid and data set, using the grid's first
        // column name.
        if (isBlobViewerShowing)
        {
          this.blobViewer.setGridDataAndCol(grid.table, queryDataSet, ((JTable) grid.table).getColumnName(0));
        }

      }
      catch (Exception ex)
      {
        // Load failures are printed and shown in a message dialog rather than passed to the
        // caller.
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, ex.toString());
      }
    }

  }

  /**
   * Layout errors are printed and swallowed, so construction still succeeds.
   */
  public TableDataViewer(BlobViewer bv)
  {

    this.blobViewer = bv;
    try
    {
      initLayout();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  TableScrollPane scrollPane = new TableScrollPane();
  GridWithBlobViewer grid = null;

  JdbNavToolBar navToolBar = new JdbNavToolBar();

  GridBagLayout layout = new GridBagLayout();
  TableInfo tableInfo = null;
  SqlTree sqlTree = new SqlTree();
  BlobViewer blobViewer;

  Database database = null;
}
