/*
 * Holds a table's primary key: its name, which toString uses as the tree label, and its columns;
 * getDatabaseInfo reaches the database through the owning table.
 */
package com.borland.dbtools.jdbcx.metadata;

public class PrimaryKey implements GetDatabase {

    TableInfo table;
    String name = "";
    /**
     * Null until setPrimaryKeyFields is called; MetaDataTreeNode iterates it when building the
     * primary key subtree.
     */
    ColumnInfo[] primaryKeyFields;

    public String toString() {
        return getName();
    }

    public TableInfo getTableInfo() {
        return table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryKeyFields(ColumnInfo[] primaryKeyFields) {
        this.primaryKeyFields = primaryKeyFields;
    }

    public ColumnInfo[] getPrimaryKeyFields() {
        return primaryKeyFields;
    }

    public DatabaseInfo getDatabaseInfo() {
        return table.getDatabaseInfo();
    }

    public PrimaryKey(TableInfo table) {
        this.table = table;
    }

}
