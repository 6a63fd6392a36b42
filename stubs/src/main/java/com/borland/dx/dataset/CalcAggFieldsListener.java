/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * The listener for aggregates that a store keeps by its class name and hands to a restructure.
 * Aggregate columns themselves are computed by their AggOperator (see AggManager).
 */
public interface CalcAggFieldsListener extends EventListener {
}
