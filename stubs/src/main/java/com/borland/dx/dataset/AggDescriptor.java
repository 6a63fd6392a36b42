/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** How an aggregate column is computed: over which group columns, from which column, by what. */
public class AggDescriptor {
    private final String[] groupColumnNames;
    private final String aggColumnName;
    private final AggOperator aggOperator;

    public AggDescriptor(String[] groupColumnNames, String aggColumnName, AggOperator aggOperator) {
        this.groupColumnNames = groupColumnNames;
        this.aggColumnName = aggColumnName;
        this.aggOperator = aggOperator;
    }

    public String[] getGroupColumnNames() {
        return groupColumnNames;
    }

    public String getAggColumnName() {
        return aggColumnName;
    }

    public AggOperator getAggOperator() {
        return aggOperator;
    }
}
