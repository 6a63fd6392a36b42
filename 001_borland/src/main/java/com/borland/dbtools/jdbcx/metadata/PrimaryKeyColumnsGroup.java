/*
 * User object for the Columns folder under a primary key node; its label is Res.COLUMNS, and
 * database lookups pass through the primary key to its table.
 */
package com.borland.dbtools.jdbcx.metadata;

public class PrimaryKeyColumnsGroup implements GetDatabase {

    PrimaryKey primaryKey;

    public String toString() {
        return Res.bundle.getString(Res.COLUMNS);
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public DatabaseInfo getDatabaseInfo() {
        return primaryKey.getDatabaseInfo();
    }

    public PrimaryKeyColumnsGroup(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

}
