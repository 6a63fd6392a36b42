/*
 * A directory tree node for a DataStore, with a fixed registry key.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;

public class DataStoreTreeNode
        extends DirectoryTreeNode {
    String getQualifiedName()
    {
        // prms is empty, so the qualified name is the path separator alone.
        String prms = (String)"";
        return (String)(DirectoryTreeModel.getPathSeparator()+prms);
    }

    public DataStoreTreeNode(String name, DataStore ds)
    {
        super(name, ds);
    }

    public String getRegistryKey ()
    {
        return "tre.datastore";
    }
}
