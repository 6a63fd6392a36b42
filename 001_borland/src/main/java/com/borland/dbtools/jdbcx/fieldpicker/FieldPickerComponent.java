/*
 * Explorer bean whose tree of database metadata is supplied by a MetaDataProvider created with
 * this component as owner. Field initializers run before the constructor body, so m_dap is ready
 * when the constructor installs it as the explorer model. The connection actions work on the first
 * selected tree node, and both lookup methods scan the array from getDatabases().
 */
package com.borland.dbtools.jdbcx.fieldpicker;

import com.borland.dbtools.jdbcx.common.ExplorerBean;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataProvider;
import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;
import com.borland.dbtools.jdbcx.metadata.OpenDatabaseFilter;
import com.borland.dbtools.jdbcx.metadata.UrlInfo;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

public class FieldPickerComponent extends ExplorerBean {
   /**
    * Guards setDatabases so the supplied databases are applied at most once per component.
    */
   boolean m_databasesLoaded = false;

   public void shutDown() {
      super.shutDown();
      // After shutDown the provider reference is null, so methods that use m_dap must not run
      // afterwards.
      m_dap = null;
   }

   public void setDatabases(Database[] databases, String[] displayUrls) {
      // Only the first call takes effect: the databases are handed to the
      // root UrlInfo and the tree is reloaded.
      if (!m_databasesLoaded) {
         m_databasesLoaded = true;

         Object o = getRootObject();
         if (o != null && o instanceof UrlInfo) {
            ((UrlInfo)o).setDatabases(databases,
               displayUrls);
            MetaDataTreeNode node = (MetaDataTreeNode) getRoot();
            node.removeAllChildren();
            // Children are removed and flagged as not loaded before the model is reloaded, so the
            // root no longer holds nodes built from its earlier data.
            node.setLoadedChildren(false);
            node.reloadTreeModel();
         }
      }
   }

   MetaDataProvider m_dap = new MetaDataProvider(this, 3);

   public void setOpenDatabaseFilter(OpenDatabaseFilter filter) {
      m_dap.setOpenDatabaseFilter(filter);
   }


   public void closeConnection() {
      // Only the first selected node is closed even when several are selected; with no selection
      // nothing happens.
      TreeNode[] sel = getSelectedNodes();
      if (sel.length > 0) {
         ((MetaDataTreeNode) sel[0]).closeAction();
      }
   }

   public void openConnection() {
      TreeNode[] sel = getSelectedNodes();
      if (sel.length > 0) {
         ((MetaDataTreeNode) sel[0]).openAction();
      }
   }

   public void newURL() {
      MetaDataTreeNode.newAction(m_dap, true);
   }

   public DatabaseInfo getDatabaseInfo(Database database) {
      DatabaseInfo di = null;
      DatabaseInfo[] dis = getDatabases();
      for (int i = 0; i < dis.length; i++) {
         // Matching is by reference, not equals; null is returned when no entry holds this exact
         // Database.
         if (database == dis[i].getDatabase()) {
            di = dis[i];
            break;
         }
      }

      return di;
   }

   public DatabaseInfo getDatabaseInfo(ConnectionDescriptor connectionDescriptor,
   boolean add) {
      String url = connectionDescriptor.getConnectionURL();

      DatabaseInfo di = null;
      DatabaseInfo[] dis = getDatabases();
      for (int i = 0; i < dis.length; i++) {
         DatabaseInfo dbInfo = dis[i];
         // Entries match on exact URL string equality; with no match, add false yields null, while
         // add true builds a DatabaseInfo from the descriptor and registers it with the provider.
         if (dbInfo.getURL().equals(url)) {
            di = dbInfo;
            break;
         }
      }
      if (di == null && add) {
         di = new DatabaseInfo(connectionDescriptor.getConnectionURL(),
            connectionDescriptor.getDriver(), connectionDescriptor.getUserName(),
            connectionDescriptor.getProperties());
         MetaDataTreeNode.addDatabase(m_dap, di, true);
      }
      return di;
   }

   public FieldPickerComponent() {
      setExplorerModel(m_dap);
      getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
   }
}
