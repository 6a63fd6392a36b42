/*
 * Describes one column visible to name resolution. It is a real table column with its name, type
 * and ordinal, a qualifier-only node with no column, or a placeholder wrapping an expression.
 * Nodes chain through next, and position updates travel down that chain.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.Column;

class ColumnNode
    extends BaseNode {
  ColumnNode next;
  int index;

  int tableIndex;
  int count;
  boolean flag;
  AST expression;
  ExprType typeInfo;
  int level;
  int order;
  Column column;

  /**
   * Recursion gives every node linked after this one the same slot and index.
   */
  final void setPosition(int slotnum, int i) {
    tableIndex = slotnum;
    index = i;
    if (next != null) {
      next.setPosition(slotnum, i);
    }
  }

  /**
   * Splices this node into p's chain directly after p, keeping the rest of the chain behind it.
   */
  final void linkAfter(ColumnNode p) {
    next = p.next;
    p.next = this;
  }

  final boolean hasDefault() {
    return column.getDefault() != null;
  }

  /**
   * Same restriction as hasDefault: only for nodes of a table column.
   */
  final boolean isRequired() {
    return column.isRequired();
  }

  static ColumnNode createPlaceholder(int level, AST expr) {
    ColumnNode element = new ColumnNode();
    // -999 marks a placeholder, apart from the -1 of qualifier-only nodes and the non-negative
    // ordinals of table columns.
    element.order = -999;
    element.level = level;
    element.expression = expr;
    element.count = 1;
    return element;
  }

  ColumnNode(Identifier id, int level) {
    name = Identifier.EMPTY;
    qualifier = id;
    column = null;
    order = -1;
    this.level = level;
    typeInfo = new ExprType(level, 5, 0);
  }

  ColumnNode(Identifier id, Column column, int order, int level) {
    name = Identifier.create(column.getColumnName());
    qualifier = id;
    this.column = column;
    this.order = order;
    this.level = level;
    typeInfo = new ExprType(level, column.getDataType(), column.getScale());
  }

  private ColumnNode() {
  }
}
