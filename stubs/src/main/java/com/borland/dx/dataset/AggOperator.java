/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * Computes an aggregate column. Stores keep the class name of the operator and create it again
 * with its public no-argument constructor.
 */
public abstract class AggOperator {

    /** Folds the value of one row into the result of its group, which starts unassigned null. */
    public abstract void add(Variant value, Variant result);
}
