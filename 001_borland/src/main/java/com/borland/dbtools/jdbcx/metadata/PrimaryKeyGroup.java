/*
 * Labels the Primary Key folder under a table node with the Res.PRIMARY_KEY text, and resolves its
 * database through the wrapped primary key.
 */
package com.borland.dbtools.jdbcx.metadata;

public class PrimaryKeyGroup implements GetDatabase {

    PrimaryKey primaryKey;

    public String toString() {
        return Res.bundle.getString(Res.PRIMARY_KEY);
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public DatabaseInfo getDatabaseInfo() {
        return primaryKey.getDatabaseInfo();
    }

    public PrimaryKeyGroup(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

}
