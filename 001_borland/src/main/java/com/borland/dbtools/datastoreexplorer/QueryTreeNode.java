/*
 * A tree node that stands for either the queries group or the connections group of a directory,
 * depending on the type passed to the constructor. That type selects both the display name from
 * the resource bundle and the single viewer class offered. Any other type yields an empty name and
 * no viewers.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dx.dataset.DataRow;

public class QueryTreeNode extends DataSetTreeNode {
    int type;

    public String toString() {
        return getName();
    }

    public int getRank() {
        // Integer.MAX_VALUE is the largest possible rank, so this node sorts after every sibling
        // with a smaller rank.
        return Integer.MAX_VALUE;
    }

    public String getName() {
        switch (type) {
          case QUERIES: return Res.bundle.getString(180);
          case CONNECTIONS: return Res.bundle.getString(181);
          default: return "";
        }
    }

    public boolean isVisible() {
        return true;
    }

    public String[] getViewerList() {
        switch (type) {
          case QUERIES:
            String[] ret = {"com.borland.dbtools.dsx.viewers.QueriesViewer"};
            return ret;
          case CONNECTIONS:
            String[] ret2 = {"com.borland.dbtools.dsx.viewers.ConnectionsViewer"};
            return ret2;
          default:
            // Unknown types offer no viewer list at all: the result is null rather than an empty
            // array.
            return null;
        }
    }

    String getQualifiedName() {
        // The node borrows its parent's qualified name, so the parent must be a DirectoryTreeNode;
        // any other parent throws ClassCastException.
        return ((DirectoryTreeNode) getParent()).getQualifiedName();
    }

    public String getIcon() {
        return registry.getImage("tre.query");
    }

    public String getRegistryKey() {
        return "tre.query";
    }

    /**
     * getName and getViewerList switch on these values.
     */
    public static final int QUERIES = 1;
    public static final int CONNECTIONS = 2;

    public QueryTreeNode(String name, DataRow dataRow, DataStore dataStore, int nodeType) {
        super(name, dataRow, dataStore);
        this.type = nodeType;
    }
}
