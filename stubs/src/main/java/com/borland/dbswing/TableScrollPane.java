/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import javax.swing.JScrollPane;

/**
 * The scroll pane for a JdbTable, added to its viewport. A JdbTable in it shows row numbers in the
 * row header unless its setRowHeaderVisible(false) was called.
 */
public class TableScrollPane extends JScrollPane {
    public TableScrollPane() {
    }
}
