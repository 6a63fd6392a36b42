/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.dataset): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.dataset;

import com.borland.dx.dataset.ReadWriteRow;

/**
 * The query of a QueryDataSet: the Database, the SQL as it is, the values of its '?' parameters
 * (the columns of a row, in order; null: none) and whether opening the data set runs it. The load
 * option (0 all rows, 2 as needed, 4 uncached) makes no difference here: all rows load at once.
 */
public class QueryDescriptor {
    private final Database database;
    private final String query;
    private final ReadWriteRow parameters;
    private final boolean executeOnOpen;

    public QueryDescriptor(Database database, String query) {
        this(database, query, null, true, 2);
    }

    public QueryDescriptor(Database database, String query, ReadWriteRow parameters, boolean executeOnOpen,
            int loadOption) {
        this.database = database;
        this.query = query;
        this.parameters = parameters;
        this.executeOnOpen = executeOnOpen;
    }

    public Database getDatabase() {
        return database;
    }

    public String getQueryString() {
        return query;
    }

    public ReadWriteRow getParameterRow() {
        return parameters;
    }

    public boolean isExecuteOnOpen() {
        return executeOnOpen;
    }
}
