/*
 * Drives a database metadata explorer: it builds the tree model rooted at a URL node and tells the
 * explorer which tabs and viewer components to show for each kind of tree node. It also supplies
 * popups, status bar text and the cell renderer. The constructor registers the provider as the
 * tree's selection listener and creates shared viewers for the chosen detail level. Each
 * getComponentForTab call loads the selected node's user object into one of those shared viewers,
 * so getRightPaneTabCount, getTabText and getComponentForTab must agree on tab indexes for every
 * node kind. applyAction and cancelAction commit or roll back pending edits across loaded nodes,
 * and shutDown closes each database under the root and drops the tree.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbswing.DBUtilities;
import com.borland.dbtools.jdbcx.JdbcFrame;
import com.borland.dbtools.jdbcx.blobviewer.BlobViewer;
import com.borland.dbtools.jdbcx.common.ExplorerInfo;
import com.borland.dbtools.jdbcx.common.ExplorerModel;
import com.borland.dbtools.jdbcx.dbpopups.DatabasePopup;
import com.borland.dbtools.jdbcx.dbpopups.UrlPopup;
import com.borland.dbtools.jdbcx.dbviewers.BeginEditEventFirer;
import com.borland.dbtools.jdbcx.dbviewers.DatabaseViewer2;
import com.borland.dbtools.jdbcx.dbviewers.FieldGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.FieldViewer;
import com.borland.dbtools.jdbcx.dbviewers.ForeignKeyGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.ForeignKeyViewer;
import com.borland.dbtools.jdbcx.dbviewers.IndexGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.IndexViewer;
import com.borland.dbtools.jdbcx.dbviewers.PrimaryKeyGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.ProcParamGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.ProcedureGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.ProcedureParamViewer;
import com.borland.dbtools.jdbcx.dbviewers.ProcedureTextViewer;
import com.borland.dbtools.jdbcx.dbviewers.ProcedureViewer;
import com.borland.dbtools.jdbcx.dbviewers.TableDataViewer;
import com.borland.dbtools.jdbcx.dbviewers.TableGroupViewer;
import com.borland.dbtools.jdbcx.dbviewers.TableMetaDataViewer;
import com.borland.dbtools.jdbcx.dbviewers.ViewerHints;
import com.borland.dbtools.jdbcx.sqlpanel.SqlBean;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

// The MetaDataProvider provides different levels of customization
// via the "detailLevel" input

public class MetaDataProvider implements TreeSelectionListener, ExplorerModel
{

  // Lets the caller decide which databases may be opened
  OpenDatabaseFilter openDatabaseFilter;

  /**
   * Detail levels, clamped to 1..3 by setDetailLevel. The code here only tests for SHOW_ALL_NODES,
   * which alone adds the key, index, procedure and SQL views, the popups and the extra SQL tab.
   */
  public static final int SHOW_ONLY_TABLES_AND_FIELDS = 3;
  public static final int SHOW_ONLY_TABLES = 2;
  public static final int SHOW_ALL_NODES = 1;

  /**
   * The root node of our TreeModel.
   */
  MetaDataTreeNode rootNode = null;

  /**
   * Made available by the MetaDataProvider. Direct reference to the tree model
   * associated with the data in this MetaDataProvider (mainly used for
   * updating).
   */
  DefaultTreeModel treeModel;
  /**
   * Supplies the tree; set by the constructor and cleared in shutDown.
   */
  ExplorerInfo explorerInfo;
  /**
   * A single renderer instance serves the whole tree.
   */
  MetaCellRenderer cellRenderer = new MetaCellRenderer();

  /**
   * Depth-first search below treeNode for the node whose user object is the same instance as
   * userObject (==, not equals). On a hit it scrolls to and selects that node and returns true,
   * which ends every enclosing loop. An open database node whose children are not loaded yet gets
   * them loaded first, so the search can descend into it. Table group nodes are searched even when
   * not marked loaded. Any other unloaded node is a dead end and returns false.
   */
  protected boolean makeNodeSelected(final MetaDataTreeNode treeNode,
      final Object userObject)
  {
    MetaDataTreeNode childNode;
    int count;
    boolean searching = true;

    if (userObject == treeNode.getUserObject())
    {
      TreePath path = new TreePath(treeNode.getPath());
      explorerInfo.getTree().scrollPathToVisible(path);
      explorerInfo.getTree().setSelectionPath(path);
      searching = false;
    }
    else
    {
      // If we are dealing with a database, load the
      // database children
      if ((treeNode.isDatabaseNode()) &&
          (!treeNode.loadedChildren()) &&
          (((DatabaseInfo) treeNode.getUserObject()).isOpen()))
      {
        treeNode.setLoadedChildren(true);
        treeNode.loadDatabaseChildren();
      }

      // Have the children of the current tree node been loaded??
      if ((treeNode.loadedChildren()) || (treeNode.isTableGroupNode()))
      {
        // Work our way down the tree
        for (count = 0; (count < treeNode.getChildCount()) && (searching);
            ++count)
        {
          childNode = (MetaDataTreeNode) treeNode.getChildAt(count);
          if (userObject == childNode.getUserObject())
          {
            TreePath path = new TreePath(childNode.getPath());
            explorerInfo.getTree().scrollPathToVisible(path);
            explorerInfo.getTree().setSelectionPath(path);
            searching = false;
          }
          else
          {
            // A false result from the subtree keeps the loop going to the next sibling; true ends
            // it.
            searching = (makeNodeSelected(childNode, userObject) == false);
          }
        }
      }
      else
      {
        searching = true;
      }
    }

    return (!searching);
  }

  // Selects the tree node that holds the given user object
  public void addSelectedNode(final Object userObject)
  {
    // Does nothing before loadRootNode has built the root, or for a null object. A miss leaves the
    // current selection unchanged, because setSelectionPath is only called on a hit.
    if ((rootNode != null) && (userObject != null))
    {
      makeNodeSelected(rootNode, userObject);
    }
  }

  public void loadChildNodes(TreeNode node) {};

  // Creates the root node and the tree model
  public TreeNode loadRootNode(final Object explorerTree)
  {
    // Each call replaces both rootNode and treeModel, so references held to the earlier ones go
    // stale.
    UrlInfo urlInfo = new UrlInfo();

    // Create the root and add it
    rootNode = new MetaDataTreeNode(urlInfo, this);
    treeModel = new DefaultTreeModel(rootNode);

    return rootNode;
  }

  public DefaultTreeModel getTreeModel()
  {
    return (treeModel);
  }

  // Creates all editors/viewers
  void createViewers()
  {
    // Runs from the constructor after explorerInfo and detailLevel are set, because both are read
    // here. The database viewer is not built here; ensureDatabaseViewer creates it on first use.
    tableGroupViewer = new TableGroupViewer(this);

    BlobViewer blobViewer = null;

    // The blob viewer comes from an enclosing JdbcFrame; under any other frame, or with no frame,
    // TableDataViewer receives null.
    Frame parentFrame = DBUtilities.getFrame(getExplorerInfo().
        getTree());

    if (parentFrame != null)
    {
      if (parentFrame instanceof JdbcFrame)
      {
        blobViewer = ((JdbcFrame) parentFrame).getBlobViewer();
      }
    }

    tableDataViewer = new TableDataViewer(blobViewer);
    tableMetaDataViewer = new TableMetaDataViewer();
    fieldViewer = new FieldViewer();
    fieldGroupViewer = new FieldGroupViewer();

    // Should we only show specific amounts of information???
    if (detailLevel == SHOW_ALL_NODES)
    {
      // At the other detail levels these viewers and sqlBean stay null.
      foreignKeyViewer = new ForeignKeyViewer();
      procedureGroupViewer = new ProcedureGroupViewer();
      procedureParamViewer = new ProcedureParamViewer();
      indexViewer = new IndexViewer();
      indexGroupViewer = new IndexGroupViewer();
      sqlBean = new SqlBean();

      foreignKeyGroupViewer = new ForeignKeyGroupViewer();
      primaryKeyGroupViewer = new PrimaryKeyGroupViewer();
      procParamGroupViewer = new ProcParamGroupViewer();

      procedureViewer = new ProcedureViewer();
      procedureTextViewer = new ProcedureTextViewer();
    }

  }

  /**
   * Drops references to the shared viewers; shutDown calls it. The second group is cleared only at
   * SHOW_ALL_NODES, the only level at which createViewers fills it.
   */
  public void killViewers()
  {
    databaseViewer = null;
    tableGroupViewer = null;
    tableDataViewer = null;
    tableMetaDataViewer = null;
    fieldViewer = null;
    fieldGroupViewer = null;

    // Should we only show specific amounts of information???
    if (detailLevel == SHOW_ALL_NODES)
    {
      foreignKeyViewer = null;
      procedureGroupViewer = null;
      procedureParamViewer = null;
      indexViewer = null;
      indexGroupViewer = null;
      sqlBean = null;

      foreignKeyGroupViewer = null;
      primaryKeyGroupViewer = null;
      procParamGroupViewer = null;
    }
  }

  /**
   * Setup the two popup menus: one for Database URL nodes and the other for
   * Database nodes.
   *
   * These popups will be linked to the Database nodes.
   */
  DatabasePopup databasePopup = null;
  UrlPopup urlPopup = null;

  /**
   * Returns null below SHOW_ALL_NODES and for every node kind except database and URL nodes. Each
   * popup is built once and reused, and setTreeNode points it at the node it is being opened on.
   */
  public JPopupMenu getPopupMenu(TreeNode treeNode)
  {
    MetaDataTreeNode metaDataTreeNode = (MetaDataTreeNode) treeNode;
    JPopupMenu popupToReturn = null;

    // Should we attach the popup menu on the database
    if (getDetailLevel() == SHOW_ALL_NODES)
    {

      if (metaDataTreeNode.isDatabaseNode())
      {
        // We create the popup the first time
        if (databasePopup == null)
        {
          databasePopup = new DatabasePopup();
        }

        databasePopup.setTreeNode(metaDataTreeNode);
        popupToReturn = databasePopup;
      }
      else if (metaDataTreeNode.isUrlNode())
      {
        // create the popup the first time
        if (urlPopup == null)
        {
          urlPopup = new UrlPopup();
        }

        urlPopup.setTreeNode(metaDataTreeNode);
        popupToReturn = urlPopup;
      }
    }
    return (popupToReturn);
  }

  /**
   * Loader thread from the latest LateLoader selection; it is joined before the next load starts.
   */
  Thread loaderThread = null;

  /**
   * Returns a one-element array holding the database viewer, creating the viewer first if needed.
   * The element is null when the tree has no Dialog or Frame ancestor.
   */
  public BeginEditEventFirer[] getBeginEditEventFirers()
  {
    BeginEditEventFirer[] fireList = new BeginEditEventFirer[1];

    // Capture all editor events from the database viewer
    ensureDatabaseViewer();
    fireList[0] = databaseViewer;

    return (fireList);
  }

  /**
   * Only nodes whose user object is a LateLoader trigger work. The previous loader thread is
   * joined first, so loads started here never overlap. The new loader is then started, and the
   * listener blocks on it behind a waiting message on the node. Join failures are ignored, and a
   * null loader means there is nothing to wait for.
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    MetaDataTreeNode tsNode = (MetaDataTreeNode)
        e.getPath().getLastPathComponent();
    Object uo = tsNode.getUserObject();

    // Wait for any old loader, then make sure load is done
    if (uo instanceof LateLoader)
    {
      if (loaderThread != null)
      {
        try
        {
          loaderThread.join();
        }
        catch (Exception jex)
        {
        }
      }

      LateLoader loadIt = (LateLoader) uo;

      // The thread is fetched before startLoading and then joined, so this method returns only
      // once that load has finished.
      loaderThread = loadIt.getLoader();
      loadIt.startLoading();

      if (loaderThread != null)
      {
        try
        {
          tsNode.startWaitingMessage(Res.bundle.getString(6));
          loaderThread.join();
        }
        catch (Exception jex)
        {
        }

        tsNode.stopWaitingMessage();
      }
    }
  }

  public ExplorerInfo getExplorerInfo()
  {
    return (explorerInfo);
  }

  /**
   * Returns the statusbar message associated with this TreeNode.
   */
  public String getStatusbarMessage(TreeNode treeNode)
  {
    // A single space, not an empty string, is returned for a null node, a closed database, or a
    // node kind not listed below.
    String messageToReturn = " ";

    if (treeNode != null)
    {
      MetaDataTreeNode metaDataTreeNode = (MetaDataTreeNode) treeNode;
      // Database nodes keep a count of zero here, because their message uses a count of their own.
      int childCount = 0; // I.e., number of children
      Integer childCountInteger = new Integer(childCount);

      // Get the number of children if the node is not a DatabaseNode
      if (!metaDataTreeNode.isDatabaseNode())
      {
        childCount = treeNode.getChildCount();
        childCountInteger = new Integer(childCount);
      }

      if (metaDataTreeNode.isDatabaseNode())
      {
        // call the statusbar change
        DatabaseInfo databaseInfo = (DatabaseInfo) metaDataTreeNode
            .getUserObject();
        if (databaseInfo.isOpen())
        {
          // Counts each table group, plus one when the database has any procedures. For example, 3
          // table groups and 5 procedures give 4, while 1 group and no procedures give 1 and
          // select format 28.
          int tableCount = databaseInfo.getTableGroups().length +
              (databaseInfo.getProcedureGroupInfo().getProcedureInfos().length >
               0 ? 1 : 0);
          Integer tableCountInteger = new Integer(tableCount);
          messageToReturn = Res.bundle.format(tableCount == 1 ? 28 : 27,
              tableCountInteger, databaseInfo.getDatabaseName());
        }
      }
      else if (metaDataTreeNode.isTableGroupNode())
      {
        // call the statusbar change
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isTableNode())
      {
        // call the statusbar change
        TableInfo tableInfo = (TableInfo) metaDataTreeNode.getUserObject();

        // As in the other branches, format 28 is used when the count is exactly 1 and 27
        // otherwise, with the child count and the node's name. For example, a table with 7
        // children gets format 27 with 7 and the table name.
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, tableInfo.getTableName());
      }
      else if (metaDataTreeNode.isFieldNode())
      {
        ColumnInfo fieldInfo = (ColumnInfo) metaDataTreeNode.getUserObject();

        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, fieldInfo.getFieldName());
      }
      else if (metaDataTreeNode.isFieldGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isForeignKeyNode())
      {
        ForeignKey foreignKey = (ForeignKey) metaDataTreeNode.
            getUserObject();

        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, foreignKey.getName());
      }
      else if (metaDataTreeNode.isForeignKeyGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isProcedureGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isProcedureParamNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isProcParamGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isProcedureNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isIndexNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isIndexGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isPrimaryKeyColumnsGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isPrimaryKeyNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isPrimaryKeyGroupNode())
      {
        messageToReturn = Res.bundle.format(childCount == 1 ? 28 : 27,
            childCountInteger, metaDataTreeNode.getUserObject().toString());
      }
      else if (metaDataTreeNode.isUrlNode())
      {
        // URL nodes use format 29, with the number of children as the only argument.
        messageToReturn = Res.bundle.format(29, childCountInteger);
      }
    }

    return (messageToReturn);
  }

  // Gets the name that appears for a tab name
  public String getTabText(TreeNode treeNode, int componentIndex)
  {

    // Follows the same index mapping as getComponentForTab but only asks the chosen viewer for its
    // label. An index with no case, or a viewer that is still null at the current detail level,
    // yields an empty string.
    String tabText = new String();
    MetaDataTreeNode metaDataTreeNode = (MetaDataTreeNode) treeNode;
    ViewerHints hint = null;

    // Is the current node a database node??
    if (metaDataTreeNode.isDatabaseNode())
    {
      switch (componentIndex)
      {
        case 0:
          // The database viewer is created lazily, so it must exist before its label can be read.
          ensureDatabaseViewer();
          hint = databaseViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isTableGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = tableGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isTableNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = tableMetaDataViewer;
          break;
        case 1:
          hint = tableDataViewer;
          break;
        case 2:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isFieldNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = fieldViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isFieldGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = fieldGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }

    }
    else if (metaDataTreeNode.isForeignKeyNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = foreignKeyViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isForeignKeyGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = foreignKeyGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcedureGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = procedureGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcedureParamNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = procedureParamViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcParamGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = procParamGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcedureNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = procedureViewer;
          break;
        case 1:
          // Tab 1 of a procedure holds the text viewer only when the procedure's text is known;
          // otherwise the SQL bean moves up to tab 1. This matches the 1 or 2 base tabs that
          // getRightPaneTabCount gives procedures.
          if (((ProcedureInfo) metaDataTreeNode.getUserObject()).isTextKnown())
          {
            hint = procedureTextViewer;
            break;
          }
          else
          {
            hint = sqlBean;
            break;
          }
        case 2:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isIndexNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = indexViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isIndexGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = indexGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isPrimaryKeyColumnsGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          // Primary key column groups and primary keys reuse the field group viewer;
          // getComponentForTab hands it the key's field array.
          hint = fieldGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isPrimaryKeyNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = fieldGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isPrimaryKeyGroupNode())
    {
      switch (componentIndex)
      {
        case 0:
          hint = primaryKeyGroupViewer;
          break;
        case 1:
          hint = sqlBean;
          break;
      }
    }

    // Ask the hint for the tab text
    if (hint != null)
    {
      tabText = hint.getTabText();
    }

    return tabText;
  }

  /**
   * Casts the node's user object to the type that goes with its kind and hands it, or the database
   * reached from it, to the shared viewer for that tab. It then returns that viewer. Because the
   * viewers are shared, the returned component shows only the node requested most recently. An
   * index with no case returns null.
   */
  public JComponent getComponentForTab(TreeNode treeNode, int componentIndex)
  {
    MetaDataTreeNode metaDataTreeNode = (MetaDataTreeNode) treeNode;
    JComponent c = null;

    // Is the current node a database node??
    if (metaDataTreeNode.isDatabaseNode())
    {
      DatabaseInfo databaseInfo = (DatabaseInfo) metaDataTreeNode.
          getUserObject();
      switch (componentIndex)
      {
        case 0:
          ensureDatabaseViewer();
          databaseViewer.setDatabase(databaseInfo);
          c = databaseViewer;
          break;
        case 1:
          // Every SQL tab is pointed at the database the node belongs to, reached by walking up
          // from the info object (table, field, key, index or procedure) to its DatabaseInfo.
          sqlBean.setDatabase(databaseInfo.getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isTableGroupNode())
    {
      TableGroupInfo tableGroupInfo = (TableGroupInfo) metaDataTreeNode.
          getUserObject();
      switch (componentIndex)
      {
        case 0:
          tableGroupViewer.setTableGroupInfo(tableGroupInfo);
          c = tableGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase(tableGroupInfo.getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isTableNode())
    {
      TableInfo tableInfo = (TableInfo) metaDataTreeNode.getUserObject();

      // Wait for load to finish
      if (!tableInfo.isLoaded())
      {
        // Blocks the caller until the table's metadata has finished loading, with a waiting
        // message shown on the node meanwhile.
        metaDataTreeNode.startWaitingMessage(Res.bundle.getString(6));
        tableInfo.waitUntilLoaded();
        metaDataTreeNode.stopWaitingMessage();
      }

      switch (componentIndex)
      {
        case 0:
          tableMetaDataViewer.setTableMetaData(tableInfo);
          c = tableMetaDataViewer;
          break;
        case 1:
          // The data viewer is returned without a table; activateComponent attaches the table when
          // this tab becomes active.
          c = tableDataViewer;
          break;
        case 2:
          sqlBean.setDatabase(tableInfo.getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isFieldNode())
    {
      ColumnInfo field = (ColumnInfo) metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          fieldViewer.setField(field);
          c = fieldViewer;
          break;
        case 1:
          sqlBean.setDatabase(field.getTableInfo().getDatabaseInfo().
                              getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isFieldGroupNode())
    {
      FieldGroupInfo fieldGroupInfo = (FieldGroupInfo) metaDataTreeNode
          .getUserObject();

      switch (componentIndex)
      {
        case 0:
          fieldGroupViewer.setFieldsArray(fieldGroupInfo.getFieldsArray());
          c = fieldGroupViewer;
          break;
        case 1:
          // The database comes from the table of element 0 of the group's fields array.
          sqlBean.setDatabase(fieldGroupInfo.getFieldsArray()[0].getTableInfo().
                              getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isForeignKeyNode())
    {
      ForeignKey foreignKey = (ForeignKey) metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          foreignKeyViewer.setForeignKey(foreignKey);
          c = foreignKeyViewer;
          break;
        case 1:
          sqlBean.setDatabase(foreignKey.getTableInfo().getDatabaseInfo().
                              getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isForeignKeyGroupNode())
    {
      ForeignKeyGroup fkg = (ForeignKeyGroup) metaDataTreeNode.getUserObject();
      TableInfo tableInfo = fkg.getTableInfo();

      switch (componentIndex)
      {
        case 0:
          foreignKeyGroupViewer.setForeignKeys(tableInfo.getForeignKeys());
          c = foreignKeyGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase(tableInfo.getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcedureGroupNode())
    {
      ProcedureGroupInfo procedureGroupInfo = (ProcedureGroupInfo)
          metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          procedureGroupViewer.setProcedureGroupInfo(procedureGroupInfo);
          c = procedureGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase(procedureGroupInfo.getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcedureParamNode())
    {
      ProcedureParameterInfo procedureParamInfo = (ProcedureParameterInfo)
          metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          procedureParamViewer.setProcedureParamInfo(procedureParamInfo);
          c = procedureParamViewer;
          break;
        case 1:
          sqlBean.setDatabase(procedureParamInfo.getProcedureInfo().
                              getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcParamGroupNode())
    {
      ProcedureParamGroupInfo ppgi = (ProcedureParamGroupInfo)
          metaDataTreeNode.getUserObject();
      ProcedureInfo procedureInfo = ppgi.getProcedure();

      switch (componentIndex)
      {
        case 0:
          procParamGroupViewer.setProcedureInfo(procedureInfo);
          c = procParamGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase(procedureInfo.getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isProcedureNode())
    {
      ProcedureInfo procedureInfo = (ProcedureInfo)
          metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          procedureViewer.setProcedureInfo(procedureInfo);
          c = procedureViewer;
          break;
        case 1:
          // Same split as in getTabText: tab 1 is the text viewer only when the text is known,
          // otherwise it is the SQL bean.
          if (procedureInfo.isTextKnown())
          {
            procedureTextViewer.setProcedure(procedureInfo);
            c = procedureTextViewer;
            break;
          }
          else
          {
            sqlBean.setDatabase(procedureInfo.getDatabaseInfo().getDatabase());
            c = sqlBean;
            break;
          }
        case 2:
          sqlBean.setDatabase(procedureInfo.getDatabaseInfo().getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isIndexNode())
    {
      IndexInfo indexInfo = (IndexInfo) metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          indexViewer.setIndexInfo(indexInfo);
          c = indexViewer;
          break;
        case 1:
          sqlBean.setDatabase(indexInfo.getTableInfo().getDatabaseInfo().
                              getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isIndexGroupNode())
    {
      IndexGroupInfo igi = (IndexGroupInfo) metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          indexGroupViewer.setIndexes(igi.getTableInfo().getIndexes());
          c = indexGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase(igi.getTableInfo().getDatabaseInfo().
                              getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isPrimaryKeyColumnsGroupNode())
    {
      PrimaryKeyColumnsGroup pkcg = (PrimaryKeyColumnsGroup)
          metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          fieldGroupViewer.setFieldsArray(pkcg.getPrimaryKey().
                                          getPrimaryKeyFields());
          c = fieldGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase( (pkcg.getPrimaryKey().getTableInfo().
                                getDatabaseInfo()).getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isPrimaryKeyNode())
    {
      PrimaryKey pk = (PrimaryKey) metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          fieldGroupViewer.setFieldsArray(pk.getPrimaryKeyFields());
          c = fieldGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase(pk.getTableInfo().getDatabaseInfo().
                              getDatabase());
          c = sqlBean;
          break;
      }
    }
    else if (metaDataTreeNode.isPrimaryKeyGroupNode())
    {
      PrimaryKeyGroup pk = (PrimaryKeyGroup) metaDataTreeNode.getUserObject();

      switch (componentIndex)
      {
        case 0:
          primaryKeyGroupViewer.setPrimaryKeyGroup(pk);
          c = primaryKeyGroupViewer;
          break;
        case 1:
          sqlBean.setDatabase( (pk.getPrimaryKey().getTableInfo().
                                getDatabaseInfo()).getDatabase());
          c = sqlBean;
          break;
      }
    }

    return (c);
  }

  public void loadRightPane(TreeNode treeNode, int componentIndex)
  {
    return;
  }

  /**
   * Only the first tab of a database node refreshes. The viewer is made to exist, then a
   * RepaintRunnable for this provider is queued with invokeLater, so it runs on the Swing event
   * thread after the current event is handled.
   */
  public void refreshComponent(TreeNode treeNode, int componentIndex)
  {
    final MetaDataTreeNode currentNode = (MetaDataTreeNode) treeNode;

    if ( (currentNode.isDatabaseNode()) && (componentIndex == 0))
    {
      ensureDatabaseViewer();
      SwingUtilities.invokeLater(new RepaintRunnable(this));
    }
  }

  /**
   * Table data is handed to the data viewer only when tab 1 of a table node becomes active. The
   * flag passes whether the provider is at SHOW_ALL_NODES.
   */
  public void activateComponent(TreeNode treeNode, int componentIndex)
  {
    MetaDataTreeNode metaDataTreeNode = (MetaDataTreeNode) treeNode;

    if (metaDataTreeNode.isTableNode())
    {
      TableInfo tableInfo = (TableInfo) metaDataTreeNode.getUserObject();

      if (componentIndex == 1)
      {
        tableDataViewer.setTable(tableInfo, getDetailLevel() == SHOW_ALL_NODES);
      }
    }
  }

  // Gets the number of tabs to show on the right side
  public int getRightPaneTabCount(TreeNode treeNode)
  {
    // Base counts per node kind, plus one SQL tab for every non-database node at SHOW_ALL_NODES.
    // For example, a table node has metadata and data tabs, so it gets 2, or 3 at full detail. An
    // open database at full detail gets 2 and no further tab. An unlisted kind stays at 0 and gets
    // no SQL tab.
    int componentCount = 0;
    MetaDataTreeNode metaDataTreeNode = (MetaDataTreeNode) treeNode;

    if (metaDataTreeNode.isDatabaseNode())
    {
      componentCount = 1;

      // Should we increase the tab counts??
      if (getDetailLevel() == SHOW_ALL_NODES)
      {
        // The second database tab, the SQL bean, is offered only while the database is open.
        DatabaseInfo databaseInfo = (DatabaseInfo) metaDataTreeNode.
            getUserObject();
        if (databaseInfo.isOpen())
        {
          componentCount++;
        }
      }
    }
    else if (metaDataTreeNode.isTableGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isTableNode())
    {
      componentCount = 2;
    }
    else if (metaDataTreeNode.isFieldNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isFieldGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isForeignKeyNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isForeignKeyGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isProcedureGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isProcedureParamNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isProcParamGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isProcedureNode())
    {
      // Procedures show a text tab only when their text is known: 2 base tabs in that case,
      // otherwise 1.
      componentCount = (((ProcedureInfo) metaDataTreeNode.getUserObject()).
                        isTextKnown() ? 2 : 1);
    }
    else if (metaDataTreeNode.isIndexNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isIndexGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isPrimaryKeyColumnsGroupNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isPrimaryKeyNode())
    {
      componentCount = 1;
    }
    else if (metaDataTreeNode.isPrimaryKeyGroupNode())
    {
      componentCount = 1;
    }

    // Database nodes already counted their SQL tab above, so they are excluded here.
    if ( (!metaDataTreeNode.isDatabaseNode()) &&
        (getDetailLevel() == SHOW_ALL_NODES) && (componentCount > 0))
    {
      componentCount++;
    }

    return (componentCount);
  }

  /**
   * Returns the custom TreeCellRenderer that is used on our TreeView.
   */
  public TreeCellRenderer getTreeCellRenderer()
  {
    return (cellRenderer);
  }

  // This is where we do any cleanup work that needs to be done 
  // once we are done with the MetaData Provider
  public void shutDown()
  {
    // Selection events stop reaching this provider before the tree is torn down.
    explorerInfo.getTree().removeTreeSelectionListener(this);
    killViewers();

    // We should close all open databases and close them before getting rid
    // of the contents
    if (rootNode != null)
    {
      int index;
      MetaDataTreeNode databaseNode;
      DatabaseInfo databaseInfo;

      // Cycle through all children (e.g., the databases) 
      // and close them
      for (index = 0; index < rootNode.getChildCount(); ++index)
      {
        databaseNode = (MetaDataTreeNode) rootNode.getChildAt(index);
        // Each root child's user object is cast to DatabaseInfo, and its database is closed before
        // the node's link to it is cleared.
        databaseInfo = (DatabaseInfo) databaseNode.getUserObject();
        databaseInfo.closeDatabase();
        databaseNode.setUserObject(null);
      }

      // Clear the contents of the rootNode AFTER we ask for all the different
      // children
      rootNode.removeAllChildren();
      ((UrlInfo) rootNode.getUserObject()).replaceDatabases(null);
      // The UrlInfo's database list is cleared through replaceDatabases(null) before the root
      // drops its own user object.
      rootNode.setUserObject(null);
    }

    // After this, nothing that goes through explorerInfo or treeModel can run on this provider.
    explorerInfo = null;
    treeModel = null;
    openDatabaseFilter = null;
  }

  /**
   * explorerInfo and the clamped detail level are set before createViewers, which reads both the
   * tree's frame and the level. The listener is registered right away, so selection events can
   * arrive before loadRootNode has built the root.
   */
  public MetaDataProvider(final ExplorerInfo explorerInfo,
      final int detailLevel)
  {
    this.explorerInfo = explorerInfo;
    setDetailLevel(detailLevel);

    this.explorerInfo.getTree().addTreeSelectionListener(this);
    createViewers();
  }

  // Rolls back any pending edits
  public void cancelAction()
  {
    MetaDataTreeNode rowNode;
    // The selected node is captured before the rollback. resolveEdits is then run from the root,
    // which requires loadRootNode to have run. Finally the node's first tab is refreshed, which
    // only does work for database nodes.
    TreePath path = explorerInfo.getTree().getSelectionPath();
    if (path != null)
    {
      rowNode = (MetaDataTreeNode) path.getLastPathComponent();
    }
    else
    {
      rowNode = null;
    }
    
    resolveEdits(getRootNode(), false);

    if( rowNode != null )
    {
      refreshComponent(rowNode, 0);
    }
    
  }

  // Applies any changes back to the data
  public void applyAction()
  {
    // Commits every dirty edit in loaded nodes, then orders the root's children by
    // case-insensitive name and re-selects the row that was selected before.
    MetaDataTreeNode rowNode = null;
    Vector sortNodes;
    boolean needsSorting;
    int index;
    int index2;
    int rebalance;
    Object tempObject;

    TreePath path = explorerInfo.getTree().getSelectionPath();
    if (path != null)
    {
      rowNode = (MetaDataTreeNode) path.getLastPathComponent();
    }

    resolveEdits(getRootNode(), true);

    // Zero or one child needs no ordering.
    rebalance = getRootNode().getChildCount();
    if (rebalance > 1)
    {
      // Sort the children of the root by name, ignoring case
      sortNodes = new Vector();
      for (index = 0; index < rebalance; index++)
      {
        sortNodes.addElement(getRootNode().getChildAt(index));
      }
      needsSorting = false;
      // Exchange sort on lowercased toString: each position is compared with every later one and
      // swapped when larger. For example, b, A, c: b is greater than a, so they swap to A, b, c,
      // and nothing else swaps. needsSorting records whether any swap happened, so an already
      // ordered list leaves the tree untouched.
      for (index = 0; index < rebalance - 1; index++)
      {
        for (index2 = index + 1; index2 < rebalance; index2++)
        {
          if (sortNodes.elementAt(index).toString().toLowerCase().
              compareTo(sortNodes.elementAt(index2).toString().toLowerCase()) > 0)
          {
            tempObject = sortNodes.elementAt(index);
            sortNodes.setElementAt(sortNodes.elementAt(index2), index);
            sortNodes.setElementAt(tempObject, index2);
            needsSorting = true;
          }
        }
      }

      // Do we need to perform the sorting???
      if (needsSorting)
      {

        // Rebuild the children in sorted order
        getRootNode().removeAllChildren();
        // The children are re-added in sorted order, then nodeStructureChanged tells the model's
        // listeners that the whole subtree under the root changed.
        for (index = 0; index < rebalance; index++)
        {
          getRootNode().add( (MetaDataTreeNode) (sortNodes.elementAt(index)));
        }

        // We tell the model that the entire Node tree structure has changed
        getTreeModel().nodeStructureChanged(getRootNode());

        // Restore the selection
        if (rowNode != null)
        {
          // Re-selects the row captured before the commit, building its path again from the node
          // because the tree was restructured.
          explorerInfo.getTree().setSelectionPath(
              new TreePath(rowNode.getPath()));
        }
      }
    }
  }

  //We want to dispose of any viewers that need it
  public void closingDatabase()
  {
    // get rid of tablegroup stuff
    tableGroupViewer.setTableGroupInfo(null);
    // Hands null to the table group and table metadata viewers; the other viewers keep their last
    // content.
    tableMetaDataViewer.setTableMetaData(null);
  }

  /**
   * One shared instance per viewer kind, which getComponentForTab retargets on each call. The key,
   * index, procedure and SQL viewers are created only at SHOW_ALL_NODES.
   */
  TableGroupViewer     tableGroupViewer         = null;
  TableDataViewer      tableDataViewer          = null;
  TableMetaDataViewer  tableMetaDataViewer      = null;
  FieldGroupViewer     fieldGroupViewer         = null;
  FieldViewer          fieldViewer              = null;
  ForeignKeyGroupViewer foreignKeyGroupViewer   = null;
  ForeignKeyViewer     foreignKeyViewer         = null;
  ProcedureGroupViewer procedureGroupViewer     = null;
  ProcedureParamViewer procedureParamViewer     = null;
  ProcedureViewer     procedureViewer = null;
  ProcedureTextViewer procedureTextViewer = null;
  IndexViewer          indexViewer              = null;
  IndexGroupViewer     indexGroupViewer         = null;
  SqlBean sqlBean = null;
  /**
   * Null until ensureDatabaseViewer finds a Dialog or Frame ancestor of the tree.
   */
  DatabaseViewer2 databaseViewer = null;
  PrimaryKeyGroupViewer primaryKeyGroupViewer   = null;
  ProcParamGroupViewer procParamGroupViewer     = null;


  // Creates the database viewer on first use, owned by the tree's dialog or frame
  void ensureDatabaseViewer()
  {
    // Walks up from the tree through its parents and builds the viewer with the first Dialog or
    // Frame found, so a dialog that is nearer the tree wins over an outer frame. The flag tells
    // the viewer whether the provider is at SHOW_ALL_NODES. With no such ancestor the viewer stays
    // null, and the search runs again on the next call.
    if (databaseViewer == null)
    {
      Component parent = getExplorerInfo().getTree();
      do
      {
        if (parent instanceof Dialog)
        {
          databaseViewer = new DatabaseViewer2((Dialog)parent, detailLevel == SHOW_ALL_NODES);
          break;
        }
        if (parent instanceof Frame)
        {
          databaseViewer = new DatabaseViewer2((Frame)parent, detailLevel == SHOW_ALL_NODES);
          break;
        }
      } while ((parent = parent.getParent()) != null);
    }
  }

  /**
   * Overwritten by the constructor through setDetailLevel.
   */
  int detailLevel = SHOW_ALL_NODES;

  public int getDetailLevel()
  {
    return (detailLevel);
  }

  void setDetailLevel(int detailLevel)
  {
    // Clamps to SHOW_ALL_NODES..SHOW_ONLY_TABLES_AND_FIELDS, that is 1..3: 0 becomes 1, 5 becomes
    // 3, and 2 stays 2.
    if (detailLevel < SHOW_ALL_NODES)
    {
      detailLevel = SHOW_ALL_NODES;
    }
    else if (detailLevel > SHOW_ONLY_TABLES_AND_FIELDS)
    {
      detailLevel = SHOW_ONLY_TABLES_AND_FIELDS;
    }
    this.detailLevel = detailLevel;
  }

  /**
   * Asks our OpenDatabaseFilter if it is ok to open the specified database.
   */
  public boolean isOKToOpen(DatabaseInfo databaseInfo)
  {
    // With no filter set, every database may be opened.
    boolean answerToReturn = true;

    // Does our OpenDatabaseFilter care??
    if (openDatabaseFilter != null)
    {
      answerToReturn = openDatabaseFilter.okToOpen(databaseInfo);
    }

    return (answerToReturn);
  }

  /**
   * Allows the calling program to set its OpenDatabaseFilter, which decides
   * whether a database may be opened.
   */
  public void setOpenDatabaseFilter(OpenDatabaseFilter openDatabaseFilter)
  {
    this.openDatabaseFilter = openDatabaseFilter;
  }

  public MetaDataTreeNode getRootNode()
    {
        return rootNode;
    }
    

    /**
     * Commits or rolls back pending edits on the node and its loaded children.
     */
    void resolveEdits(MetaDataTreeNode rowNode, boolean doCommit)
    {
    // Works on rowNode and then recurses, but only into children of loaded nodes, so unloaded
    // subtrees are skipped. Before a DataEdit is resolved, the database viewer's current edit is
    // ended and any exception is ignored. A dirty edit is committed, or rolled back; a rolled-back
    // edit that was new also has its node deleted from the model. Clean edits are left alone.
    int index;
    DataEdit dataEdit;
    boolean createNew;
    

    if (rowNode.getUserObject() instanceof DataEdit)
    {
        try
        {
          databaseViewer.endEdit();
        }
        catch (Exception e)
        {
        }
        dataEdit = (DataEdit) rowNode.getUserObject();

        if (dataEdit.isDirty())
        {
          if (doCommit)
          {
            dataEdit.commitEdit();
          }
          else
          {
            createNew = dataEdit.isNew();
            dataEdit.rollbackEdit();
            if (createNew)
            {
              // Clean up memory model
              rowNode.deleteAction(false);
            }
          }
        }

    }

    if (rowNode.loadedChildren())
    {
      // Counting down keeps the remaining indexes valid if a rolled-back new child removes itself
      // from this node during the walk.
      for (index = rowNode.getChildCount() - 1; index >= 0; index--)
      {
        resolveEdits((MetaDataTreeNode) rowNode.getChildAt(index),
            doCommit);
      }
    }

  }

}
