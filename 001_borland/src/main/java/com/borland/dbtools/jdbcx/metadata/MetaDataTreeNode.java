/*
 * Swing tree node for a database metadata explorer. Its user object decides what it shows: URLs,
 * databases, table groups, tables and procedures, plus the column, index, key and parameter
 * folders beneath them. Children are built lazily: the first getChildCount call from the tree
 * model runs loadChildren, which dispatches on the user object's type, while the childrenLoaded
 * and gettingChildCount flags keep that to one load per expansion and stop re-entry. The shared
 * MetaDataProvider supplies the tree component, the model, the root node and a detail level. Level
 * 2 stops at tables and procedures, level 1 adds indexes, keys, procedures and parameters, and
 * level 3 also asks for the first column to be expanded. Actions such as open, close, delete, add
 * and refresh change the registry or the database state, then fire model events and reset the
 * selection; collapseNode discards children so they are rebuilt on the next count.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbswing.DBUtilities;
import com.borland.dbtools.jdbcx.JdbcFrame;
import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dbtools.jdbcx.dialogs.EditDatabaseDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MetaDataTreeNode extends DefaultMutableTreeNode {

    Thread loader = null;
    /**
     * Shared across a tree: each node built here hands its own provider to the children it
     * creates, so one provider serves the whole subtree.
     */
    MetaDataProvider metaDataProvider;

    /**
     * paintImmediately paints synchronously, so a status message set just before a blocking load
     * is visible while this thread waits, not only after it returns.
     */
    void repaintTree() {
        JComponent tree = getMetaDataProvider().getExplorerInfo().getTree();
        tree.paintImmediately(tree.getVisibleRect());
    }

    /**
     * The flag is set before anything is built, so a nested call that reaches here again during
     * building returns at once instead of adding a second set of children. Folder types not listed
     * below get nothing here because their children are inserted when their parent loads. For
     * tables, startLoading is issued here and loadTableChildren then waits for it.
     */
    void loadChildren() {
        if (!childrenLoaded) {
            childrenLoaded = true;
            if (isUrlNode()) {
                DatabaseInfo[] urlInfos =
                    ( (UrlInfo)getUserObject()).getDatabases();

                synchronized (this) {
                    // Databases are inserted at their array positions, so the tree order follows
                    // getDatabases().
                    for (int loop = 0; loop < urlInfos.length; loop++) {
                        insert(new MetaDataTreeNode(urlInfos[loop],
                                                    metaDataProvider), loop);
                    }
                }
            }
            else if (isDatabaseNode()) {
                loadDatabaseChildren();
            }
            else if (isTableGroupNode()) {
                loadTableGroupChildren();
            }
            else if (isTableNode()) {
                ( (TableInfo)getUserObject()).startLoading();

                loadTableChildren();
            }
            else if (isProcedureNode()) {
                loadProcedureParams();
            }
        }
    }

    /**
     * Runs only at detail level 1, and the calling thread blocks in waitUntilLoaded until the
     * procedure's metadata is read. With zero parameters no Parameters folder is added, so the
     * procedure node ends up with no children.
     */
    void loadProcedureParams() {
        if (getMetaDataProvider().getDetailLevel() == 1) {
            ProcedureInfo procedure = (ProcedureInfo)getUserObject();
            procedure.startLoading();
            procedure.waitUntilLoaded();

            if (procedure.getParameters().length > 0) {
                ProcedureParamGroupInfo paramGroupInfo = new
                    ProcedureParamGroupInfo(procedure);
                DefaultMutableTreeNode paramGroupNode =
                    new MetaDataTreeNode(paramGroupInfo, getMetaDataProvider());

                // The folder is appended as this node's last child and filled with one node per
                // parameter, in array order.
                synchronized (this) {
                    add(paramGroupNode);
                    for (int i = 0; i < procedure.getParameters().length; i++) {
                        paramGroupNode.insert(new MetaDataTreeNode(procedure.
                            getParameters()[i], getMetaDataProvider()), i);
                    }
                }
            }
        }
    }

    /**
     * Folders go in a fixed order, with groupCount as the next free index: Columns (skipped at
     * detail level 2), then at level 1 Indexes, Primary Key and Foreign Keys. A missing or empty
     * section is skipped without leaving a gap. For example, a level-1 table with three columns,
     * no indexes, a primary key and no foreign keys gets Columns at 0 and Primary Key at 1.
     */
    void loadTableChildren() {
        if (isTableNode()) {
            TableInfo table = ( (TableInfo)getUserObject());
            // The status text is set before the blocking wait and cleared after it, so the node
            // reads as loading while the table is fetched; an already loaded table skips both
            // steps.
            if (!table.isLoaded()) {
                startWaitingMessage(Res.bundle.getString(Res.LOADING));
                table.startLoading();
                table.waitUntilLoaded();
                stopWaitingMessage();
            }
            DefaultMutableTreeNode firstChild = null;

            synchronized (this) {
                int groupCount = 0;

                if (getMetaDataProvider().getDetailLevel() != 2) {
                    ColumnInfo[] fields = table.getFields();

                    if (fields.length > 0) {
                        FieldGroupInfo fieldGroupInfo = new FieldGroupInfo(
                            table, fields);
                        DefaultMutableTreeNode fieldGroupNode =
                            new MetaDataTreeNode(fieldGroupInfo,
                                                 getMetaDataProvider());
                        insert(fieldGroupNode, groupCount++);
                        for (int loop = 0; loop < fields.length; loop++) {
                            DefaultMutableTreeNode cField =
                                new MetaDataTreeNode(fields[loop],
                                                     getMetaDataProvider());
                            fieldGroupNode.insert(cField, loop);
                            // The first column is kept for the detail-level-3 expansion, which
                            // runs after the synchronized block.
                            if (loop == 0) {
                                firstChild = cField;
                            }
                        }
                    }
                }

                if (getMetaDataProvider().getDetailLevel() == 1) {
                    IndexInfo[] indices = table.getIndexes();
                    // Null and an empty array are both treated as having no indexes, so no folder
                    // is added.
                    if (indices != null && indices.length > 0) {
                        IndexGroupInfo indexGroupInfo = new IndexGroupInfo(
                            table);
                        DefaultMutableTreeNode indexGroupNode =
                            new MetaDataTreeNode(indexGroupInfo,
                                                 getMetaDataProvider());
                        insert(indexGroupNode, groupCount++);
                        for (int loop = 0; loop < indices.length; loop++) {
                            indexGroupNode.insert(new MetaDataTreeNode(indices[
                                loop], getMetaDataProvider()), loop);
                        }
                    }

                    PrimaryKey primaryKey = table.getPrimaryKey();
                    if (primaryKey != null) {
                        // The primary key subtree is three levels deep: the Primary Key folder,
                        // one node for the key itself, and under it a Columns folder with one node
                        // per key column in key order.
                        PrimaryKeyGroup primaryKeyGroup = new PrimaryKeyGroup(
                            primaryKey);
                        DefaultMutableTreeNode primaryKeyGroupNode =
                            new MetaDataTreeNode(primaryKeyGroup,
                                                 getMetaDataProvider());
                        insert(primaryKeyGroupNode, groupCount++);
                        DefaultMutableTreeNode primaryKeyTreeNode =
                            new MetaDataTreeNode(primaryKey,
                                                 getMetaDataProvider());
                        primaryKeyGroupNode.add(primaryKeyTreeNode);
                        ColumnInfo[] primaryFields = primaryKey.
                            getPrimaryKeyFields();
                        PrimaryKeyColumnsGroup fieldGroup = new
                            PrimaryKeyColumnsGroup(primaryKey);
                        DefaultMutableTreeNode fieldsGroups =
                            new MetaDataTreeNode(fieldGroup,
                                                 getMetaDataProvider());
                        primaryKeyTreeNode.add(fieldsGroups);
                        for (int loop = 0; loop < primaryFields.length; loop++) {
                            fieldsGroups.insert(new MetaDataTreeNode(
                                primaryFields[loop], getMetaDataProvider()),
                                                loop);
                        }
                    }

                    ForeignKey[] foreignKeys = table.getForeignKeys();
                    // Each foreign key becomes a leaf under a single Foreign Keys folder, in array
                    // order; null or empty adds no folder.
                    if (foreignKeys != null && foreignKeys.length > 0) {
                        ForeignKeyGroup foreignKeyInfo = new ForeignKeyGroup(
                            table);
                        DefaultMutableTreeNode foreignKeyGroupNode =
                            new MetaDataTreeNode(foreignKeyInfo,
                                                 getMetaDataProvider());
                        insert(foreignKeyGroupNode, groupCount++);
                        for (int loop = 0; loop < foreignKeys.length; loop++) {
                            foreignKeyGroupNode.insert(new MetaDataTreeNode(
                                foreignKeys[loop], getMetaDataProvider()), loop);
                        }
                    }
                }
            }
            // firstChild is null when detail level 2 skipped the columns or the table has none,
            // and then nothing is expanded.
            if (getMetaDataProvider().getDetailLevel() == 3 &&
                firstChild != null) {
                getMetaDataProvider().getExplorerInfo().getTree().expandPath(new
                    TreePath(firstChild.getPath()));
            }

        }
    }

    /**
     * Adds one node per table, in the group's order; each table's own metadata is loaded only when
     * that table node's children are first counted.
     */
    void loadTableGroupChildren() {
        if (isTableGroupNode()) {
            TableGroupInfo fieldGroupInfo = (TableGroupInfo)getUserObject();

            synchronized (this) {
                for (int loop = 0; loop < fieldGroupInfo.getTableInfosSize();
                     loop++) {
                    insert(new MetaDataTreeNode(fieldGroupInfo.getTableInfo(
                        loop), getMetaDataProvider()), loop);
                }
            }
        }
    }

    /**
     * Table groups with no tables get no node, and tableCount holds the next free index, so the
     * Procedures folder lands right after the last group shown. For example, groups with 5, 0 and
     * 12 tables give nodes at 0 and 1, and Procedures at 2.
     */
    void loadDatabaseChildren() {
        if (isDatabaseNode()) {
            synchronized (this) {
                DatabaseInfo dbInfo = (DatabaseInfo)getUserObject();
                int tableCount = 0;
                for (int i = 0; i < dbInfo.getTableGroups().length; i++) {
                    TableGroupInfo tableGroup = dbInfo.getTableGroups()[i];

                    if (tableGroup.getTableInfosSize() > 0) {
                        insert(new MetaDataTreeNode(tableGroup,
                                                    getMetaDataProvider()),
                               tableCount++);
                    }
                }

                // Procedures appear only at detail level 1, and only when the database lists at
                // least one.
                if (getMetaDataProvider().getDetailLevel() == 1) {
                    ProcedureInfo[] procInfo =
                        ( (DatabaseInfo)getUserObject()).getProcedureGroupInfo().
                        getProcedureInfos();
                    if (procInfo.length > 0) {
                        DefaultMutableTreeNode procNode = new
                            MetaDataTreeNode( ( (DatabaseInfo)getUserObject()).
                                             getProcedureGroupInfo(),
                                             getMetaDataProvider());
                        insert(procNode, tableCount++);
                        for (int i = 0; i < procInfo.length; i++) {
                            MetaDataTreeNode procedureNode = new
                                MetaDataTreeNode(procInfo[i],
                                                 getMetaDataProvider());
                            // Parameters are not read here; each procedure only gets a
                            // LoadProcedureInfo attached, and loadProcedureParams reads them when
                            // that procedure node's children are first counted.
                            LoadProcedureInfo procedureLoader = new
                                LoadProcedureInfo(procInfo[i]);
                            procInfo[i].setLoader(procedureLoader);
                            procNode.add(procedureNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each is...Node predicate tests the user object's class with instanceof, so they all return
     * false for a null user object; loadChildren, isLeaf and the actions use them to pick
     * behaviour.
     */
    public boolean isPrimaryKeyGroupNode() {
        return getUserObject() instanceof PrimaryKeyGroup;
    }

    public boolean isPrimaryKeyNode() {
        return getUserObject() instanceof PrimaryKey;
    }

    public boolean isPrimaryKeyColumnsGroupNode() {
        return getUserObject() instanceof PrimaryKeyColumnsGroup;
    }

    public boolean isIndexGroupNode() {
        return getUserObject() instanceof IndexGroupInfo;
    }

    public boolean isIndexNode() {
        return getUserObject() instanceof IndexInfo;
    }

    public boolean isProcParamGroupNode() {
        return getUserObject() instanceof ProcedureParamGroupInfo;
    }

    public boolean isProcedureParamNode() {
        return getUserObject() instanceof ProcedureParameterInfo;
    }

    public boolean isProcedureNode() {
        return getUserObject() instanceof ProcedureInfo;
    }

    public boolean isProcedureGroupNode() {
        return getUserObject() instanceof ProcedureGroupInfo;
    }

    public boolean isForeignKeyGroupNode() {
        return getUserObject() instanceof ForeignKeyGroup;
    }

    public boolean isForeignKeyNode() {
        return getUserObject() instanceof ForeignKey;
    }

    public boolean isFieldGroupNode() {
        return getUserObject() instanceof FieldGroupInfo;
    }

    public boolean isFieldNode() {
        return getUserObject() instanceof ColumnInfo;
    }

    public boolean isTableNode() {
        return getUserObject() instanceof TableInfo;
    }

    public boolean isTableGroupNode() {
        return getUserObject() instanceof TableGroupInfo;
    }

    public boolean isDatabaseNode() {
        return getUserObject() instanceof DatabaseInfo;
    }

    public boolean isUrlNode() {
        return getUserObject() instanceof UrlInfo;
    }

    /**
     * Only user objects implementing RefreshMetaData that agree in isOKToRefresh are refreshed.
     * The expanded state is read before collapseNode, because collapsing changes it. After the
     * collapse, childrenLoaded is false, so the loop's own getChildCount call rebuilds the
     * children from the refreshed metadata, and each rebuilt child is then refreshed in turn. The
     * node is re-expanded only if it was expanded before.
     */
    void refreshNode() {
        boolean expanded = false;
        if (getUserObject() instanceof RefreshMetaData) {
            RefreshMetaData metaData = (RefreshMetaData)getUserObject();
            if (metaData.isOKToRefresh()) {
                metaData.refresh();
                expanded =
                    metaDataProvider.getExplorerInfo().getTree().isExpanded(new
                    TreePath(getPath()));

                collapseNode();
                for (int i = 0; i < getChildCount(); i++) {
                    MetaDataTreeNode node = (MetaDataTreeNode)getChildAt(i);
                    node.refreshNode();
                }

                if (expanded) {
                    expandNode();
                }
            }
        }
    }

    /**
     * The selection does not survive collapseNode, so it is saved as the chain of user objects
     * from the first selected node up to the root: index 0 holds the selected node and the last
     * entry holds the root.
     */
    public void refreshAction() {
        TreeNode[] selectedNodes = getMetaDataProvider().getExplorerInfo().
            getSelectedNodes();
        Vector currentUserObject = new Vector();

        if (selectedNodes != null && selectedNodes.length > 0) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                selectedNodes[0];
            while (node != null) {
                currentUserObject.addElement(node.getUserObject());
                node = (DefaultMutableTreeNode)node.getParent();
            }
        }

        refreshNode();
        if (currentUserObject.size() > 0) {
            DefaultMutableTreeNode currentNode = getMetaDataProvider().
                getRootNode();
            boolean carryOn = true;
            // The walk starts at size minus 2 to skip the root entry, and at each level takes the
            // first child whose toString equals the saved object's text. For a path root, DB,
            // Tables, EMP, the vector is [EMP, Tables, DB, root] and the walk matches DB, then
            // Tables, then EMP. If any level finds no match, carryOn ends false and no selection
            // is set here; siblings with the same text resolve to the first one.
            for (int i = currentUserObject.size() - 2; i >= 0 && carryOn; i--) {
                String userObject = currentUserObject.elementAt(i).toString();
                carryOn = false;
                for (int loop2 = 0; loop2 < currentNode.getChildCount();
                     loop2++) {
                    if (userObject.equals(currentNode.getChildAt(loop2).
                                          toString())) {
                        currentNode = (DefaultMutableTreeNode)currentNode.
                            getChildAt(loop2);
                        carryOn = true;
                        break;
                    }
                }
            }
            if (carryOn) {
                getMetaDataProvider().getExplorerInfo().getTree().
                    setSelectionPath(new TreePath(currentNode.getPath()));
            }
        }
    }

    /**
     * Only database nodes can be deleted, and with queryUser false no dialog is shown. A result of
     * 0 is JOptionPane.YES_OPTION, so choosing No or closing the dialog leaves everything as it
     * was.
     */
    public void deleteAction(boolean queryUser) {
        if (isDatabaseNode()) {
            boolean deleteDatabase = true;
            if (queryUser) {
                int result = JOptionPane.showConfirmDialog(getMetaDataProvider().
                    getExplorerInfo().getTree(),
                                                           DBUtilities.
                                                           getWrappedText(Res.
                    bundle.format(Res.DELETE_CONFIRMATION, getUserObject())),
                                                           Res.bundle.getString(
                    Res.CONFIRM), JOptionPane.YES_NO_OPTION);
                deleteDatabase = result == 0;
            }
            if (deleteDatabase) {
                DefaultMutableTreeNode rootNode = getMetaDataProvider().
                    getRootNode();
                // The node to select next is chosen before removal: the previous sibling, else the
                // next one, else the root itself. getChildBefore and getChildAfter require this
                // node to be a direct child of the root, or they throw IllegalArgumentException.
                DefaultMutableTreeNode nodeToSelect = (MetaDataTreeNode)rootNode.
                    getChildBefore(this);
                if (nodeToSelect == null) {
                    nodeToSelect = (MetaDataTreeNode)rootNode.getChildAfter(this);
                }
                if (nodeToSelect == null) {
                    nodeToSelect = rootNode;
                }

                DatabaseInfo dbInfo = (DatabaseInfo)getUserObject();
                // The node leaves the tree only if the registry drop succeeds, but the database is
                // closed and the neighbour selected in either case.
                if (DatabaseRegistry.dropDatabase(dbInfo)) {
                    removeNodeFromTree();
                }
                dbInfo.closeDatabase();
                getMetaDataProvider().getExplorerInfo().getTree().
                    setSelectionPath(new TreePath(nodeToSelect.getPath()));
            }
        }
    }

    /**
     * Starts from the sample DatabaseInfo and edits it in an EditDatabaseDialog. The dialog's
     * owner is the enclosing Dialog if the tree sits in one, otherwise the tree's Frame. isOK is
     * read as soon as show returns, and on OK the edited object is added. On cancel, a
     * NewDatabaseCancelHandler is queued on the event thread, but only when a Frame owner was
     * used.
     */
    public static void newAction(MetaDataProvider metaDataProvider,
                                 boolean addedInDesignMode) {
        DatabaseInfo dbInfo = DatabaseInfo.getSampleDatabaseInfo();
        Frame parentFrame = null;
        EditDatabaseDialog editDialog = null;

        Dialog parentDialog = DBUtilities.getDialog(metaDataProvider.
                                                    getExplorerInfo().getTree());
        if (parentDialog != null) {
            editDialog = new EditDatabaseDialog(parentDialog,
                                                Res.bundle.getString(Res.
                DATABASE_URL), dbInfo);
        }
        else {
            parentFrame = DBUtilities.getFrame(metaDataProvider.getExplorerInfo().
                                               getTree());
            editDialog = new EditDatabaseDialog(parentFrame,
                                                Res.bundle.getString(Res.
                DATABASE_URL), dbInfo);
        }
        editDialog.setLocationRelativeTo(metaDataProvider.getExplorerInfo().
                                         getTree());
        editDialog.show();

        if (editDialog.isOK()) {
            addDatabase(metaDataProvider, dbInfo, addedInDesignMode);
        }
        else if (parentFrame != null) {
            SwingUtilities.invokeLater(new NewDatabaseCancelHandler(parentFrame));

        }
    }

    /**
     * Outside design mode, the database first starts editing as a new entry, and a JdbcFrame owner
     * is told that editing began. The node is added only if the registry accepts the database.
     */
    static public void addDatabase(MetaDataProvider metaDataProvider,
                                   DatabaseInfo dbInfo,
                                   boolean addedInDesignMode) {
        if (!addedInDesignMode) {
            dbInfo.startEditingNewDatabase();
        }

        Frame frame = DBUtilities.getFrame(metaDataProvider.getExplorerInfo().
                                           getTree());
        if (frame != null && frame instanceof JdbcFrame) {
            ( (JdbcFrame)frame).editingBegan(null);
        }

        if (DatabaseRegistry.addDatabase(dbInfo)) {
            DefaultMutableTreeNode newNode = new MetaDataTreeNode(dbInfo,
                metaDataProvider);

            // Root children are kept sorted by lower-cased database name: the new node goes before
            // the first name that compares greater, and -1 means none did, so the node is
            // appended. With alpha and delta present, beta goes to index 1. Every root child's
            // user object is cast to DatabaseInfo here.
            MetaDataTreeNode urlNode = metaDataProvider.getRootNode();
            int insertIndex =
                -1;
            for (int i = 0; i < urlNode.getChildCount(); i++) {
                DatabaseInfo currentDb = (DatabaseInfo)
                    ( (MetaDataTreeNode)urlNode.getChildAt(i)).getUserObject();
                String currentDbName = currentDb.getDatabaseName().
                    toLowerCase();
                String dbName = dbInfo.getDatabaseName().toLowerCase();
                if (dbName.compareTo(currentDbName) < 0) {
                    insertIndex = i;
                    break;
                }

            }

            if (insertIndex == -1) {
                insertIndex = urlNode.getChildCount();
            }

            metaDataProvider.rootNode.insert(newNode, insertIndex);
            // Inserting into the node does not notify the tree, so nodesWereInserted must follow
            // with the same index for the view to show the new node.
            metaDataProvider.getTreeModel().nodesWereInserted(urlNode, new
                int[] {insertIndex});
            metaDataProvider.getExplorerInfo().getTree().setSelectionPath(new
                TreePath(newNode.getPath()));
        }
    }

    public void newAction() {
        newAction(getMetaDataProvider(), false);
    }

    /**
     * The provider is told first; then the database is closed and the node's children are dropped,
     * so the next expansion reloads them.
     */
    public void closeAction() {
        if (isDatabaseNode()) {
            getMetaDataProvider().closingDatabase();
            DatabaseInfo dbInfo = (DatabaseInfo)getUserObject();
            dbInfo.closeDatabase();
            collapseNode();
        }
    }

    /**
     * expandNode runs only when openDatabase reports success, and its database branch then loads
     * the children.
     */
    public void openAction() {
        if (isDatabaseNode()) {
            if ( ( (DatabaseInfo)getUserObject()).
                openDatabase(getMetaDataProvider().getExplorerInfo().getTree(),
                             null, null, null,
                             metaDataProvider.getExplorerInfo().getTree()))
                expandNode();
        }
    }

    /**
     * Only user objects implementing StatusMessage carry a message, and nodeChanged makes the tree
     * redraw the node's label. Unlike startWaitingMessage, this method does not repaint at once.
     */
    public void stopWaitingMessage() {
        if (getUserObject() instanceof StatusMessage) {
            ( (StatusMessage)getUserObject()).clearStatusMessage();
            ( (DefaultTreeModel)getMetaDataProvider().getExplorerInfo().getTree().
             getModel()).nodeChanged(this);
        }
    }

    /**
     * The repaint runs whether or not a message was set, because callers such as loadTableChildren
     * block this thread right afterwards.
     */
    public void startWaitingMessage(String message) {
        if (getUserObject() instanceof StatusMessage) {
            ( (StatusMessage)getUserObject()).setStatusMessage(message);
            ( (DefaultTreeModel)getMetaDataProvider().getExplorerInfo().getTree().
             getModel()).nodeChanged(this);
        }
        repaintTree();
    }

    public MetaDataTreeNode(Object o, MetaDataProvider metaDataProvider) {
        super(o);

        this.metaDataProvider = metaDataProvider;
    }

    public void setLoader(Thread loader) {
        this.loader = loader;
    }

    public MetaDataProvider getMetaDataProvider() {
        return metaDataProvider;
    }

    /**
     * The child's index is read before remove, since getIndex would return -1 afterwards, and
     * nodesWereRemoved needs the old index and the node to update the view. A node with no parent
     * is left alone.
     */
    void removeNodeFromTree() {
        if (getParent() != null) {
            DefaultMutableTreeNode parentNode = (MetaDataTreeNode)getParent();
            int[] indices = new int[] {
                parentNode.getIndex(this)};
            Object[] removedNodes = new Object[] {
                this};
            parentNode.remove(this);
            getMetaDataProvider().getTreeModel().nodesWereRemoved(parentNode,
                indices, removedNodes);
        }
    }

    /**
     * Removes every child and clears childrenLoaded, so the next getChildCount rebuilds the
     * children from current metadata. Indices 0 to n-1 and the removed nodes are recorded first
     * for nodesWereRemoved. When this runs from inside getChildCount, the re-entry guard makes the
     * count read 0 here, so no removal is reported to the model.
     */
    public void collapseNode() {
        synchronized (this) {
            getMetaDataProvider().getExplorerInfo().getTree().collapsePath(new
                TreePath(getPath()));
            int childCount = getChildCount();
            int[] indices = new int[childCount];
            Object[] removedNodes = new Object[childCount];
            for (int loop = 0; loop < childCount; loop++) {
                indices[loop] = loop;
                removedNodes[loop] = getChildAt(loop);
            }
            removeAllChildren();
            getMetaDataProvider().getTreeModel().nodesWereRemoved(this, indices,
                removedNodes);
            childrenLoaded = false;
            // reload fires a structure change for this node so the view forgets its old children;
            // the node then becomes the only selection.
            reloadTreeModel();
            getMetaDataProvider().getExplorerInfo().getTree().clearSelection();
            getMetaDataProvider().getExplorerInfo().getTree().addSelectionPath(
                new TreePath(getPath()));
        }
    }

    /**
     * Database nodes load their children directly, setting the flag first, before expandPath so
     * the expansion sees them. Other nodes rely on expandPath asking getChildCount, which loads
     * lazily. The non-database branch adds to the current selection without clearing it.
     */
    public void expandNode() {
        if (isDatabaseNode()) {
            if (!childrenLoaded) {
                setLoadedChildren(true);
                loadDatabaseChildren();
            }
            getMetaDataProvider().getExplorerInfo().getTree().expandPath(new
                TreePath(getPath()));
            // As in collapseNode: selecting afresh rebuilds the tabs for the now open database.
            getMetaDataProvider().getExplorerInfo().getTree().clearSelection();
            getMetaDataProvider().getExplorerInfo().getTree().addSelectionPath(
                new TreePath(getPath()));
        }
        else {
            getMetaDataProvider().getExplorerInfo().getTree().expandPath(new
                TreePath(getPath()));
            getMetaDataProvider().getExplorerInfo().getTree().addSelectionPath(
                new TreePath(getPath()));
        }
    }

    /**
     * True once children have been built; collapseNode and setLoadedChildren(false) clear it, so
     * the next count reloads.
     */
    boolean childrenLoaded = false;
    /**
     * Set only while getChildCount runs, so any nested call during loading returns 0.
     */
    boolean gettingChildCount = false;

    public void setLoadedChildren(boolean loadedChildren) {
        this.childrenLoaded = loadedChildren;
    }

    public boolean loadedChildren() {
        return childrenLoaded;
    }

    /**
     * Skipped while the provider has no model yet.
     */
    public void reloadTreeModel() {
        if (metaDataProvider.getTreeModel() != null) {
            metaDataProvider.getTreeModel().reload(this);
        }
    }

    /**
     * At detail level 2, only tables and procedures are leaves, so the tree stops there. At other
     * levels the leaves are columns, foreign keys, parameters and indexes. Everything else,
     * including an empty database and the primary key node, shows as expandable.
     */
    public boolean isLeaf() {
        if (getMetaDataProvider().getDetailLevel() == 2) {
            return isTableNode() || isProcedureNode();
        }
        return isFieldNode() || isForeignKeyNode() || isProcedureParamNode() ||
            isIndexNode();
    }

    public int getChildCount() {
        // guards against re-entry while children are being loaded
        if (gettingChildCount)
            return 0;

        // The guard is cleared in finally, so an exception thrown while loading cannot leave every
        // later count at 0.
        try {
            gettingChildCount = true;
            // With no tree model yet, nothing is loaded and only children already inserted are
            // counted.
            if (!childrenLoaded && metaDataProvider.getTreeModel() != null) {
                if (isDatabaseNode()) {
                    DatabaseInfo dbInfo = (DatabaseInfo)getUserObject();
                    // An open but unloaded database is loaded first, and any exception closes it,
                    // which sends it into the open attempt below.
                    if (dbInfo.isOpen() && !dbInfo.isLoaded()) {
                        try {
                            dbInfo.loadDatabase(metaDataProvider.
                                                getExplorerInfo().getTree(),
                                                metaDataProvider.
                                                getExplorerInfo().getTree());
                        }
                        catch (Exception ex) {
                            dbInfo.closeDatabase();
                        }
                    }
                    // The provider's isOKToOpen is asked first, and openDatabase is tried only
                    // when it allows. If either refuses, collapseNode resets the node; otherwise
                    // the node becomes the sole selection and its children are loaded.
                    if (!dbInfo.isOpen() &&
                        (!metaDataProvider.isOKToOpen(dbInfo) ||
                         !dbInfo.openDatabase(metaDataProvider.
                                              getExplorerInfo().getTree(),
                                              null, null, null,
                                              metaDataProvider.
                                              getExplorerInfo().getTree()))) {
                        collapseNode();
                    }
                    else {
                        getMetaDataProvider().getExplorerInfo().getTree().
                            clearSelection();
                        getMetaDataProvider().getExplorerInfo().getTree().
                            setSelectionPath(new TreePath(getPath()));
                        loadChildren();
                    }
                }
                else {
                    loadChildren();
                }
            }
        }
        finally {
            gettingChildCount = false;
        }

        return super.getChildCount();
    }

}
