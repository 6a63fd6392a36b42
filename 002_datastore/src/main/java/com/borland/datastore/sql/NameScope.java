package com.borland.datastore.sql;

/**
 * The names one statement level can see: tables under their aliases, or columns under their
 * names and table aliases. Lookups stay in this scope; parent is only kept to return to it.
 */
class NameScope
{
  NameScope parent;
  QueryPlan current;
  int savedCounter;
  private BaseNode[] nodes = new BaseNode[8];
  private boolean[] columns = new boolean[8];
  private int count;

  private final void append(BaseNode node, boolean column)
  {
    if (count == nodes.length)
    {
      BaseNode[] list = new BaseNode[count * 2];
      boolean[] kinds = new boolean[count * 2];
      System.arraycopy(nodes, 0, list, 0, count);
      System.arraycopy(columns, 0, kinds, 0, count);
      nodes = list;
      columns = kinds;
    }
    columns[count] = column;
    nodes[count++] = node;
  }

  /**
   * The plan becomes current, so an unqualified internal row refers to the last table added.
   */
  final void add(QueryPlan plan, boolean column)
  {
    append(plan, column);
    current = plan;
  }

  /**
   * With column set, lookupColumn matches the nodes by name and table alias.
   */
  final void addAll(ColumnNode[] list, boolean column)
  {
    for (int i = 0; i < list.length; i++) {
      append(list[i], column);
    }
  }

  /**
   * The first node added under the name, or null.
   */
  final BaseNode lookup(Identifier name)
  {
    for (int i = 0; i < count; i++) {
      if (nodes[i].name == name) {
        return nodes[i];
      }
    }
    return null;
  }

  /**
   * A null qualifier matches a column of any table; the first table added wins.
   */
  final BaseNode lookupColumn(Identifier name, Identifier qualifier)
  {
    for (int i = 0; i < count; i++) {
      BaseNode node = nodes[i];
      if (columns[i] && node.name == name && (qualifier == null || node.qualifier == qualifier)) {
        return node;
      }
    }
    return null;
  }

  NameScope(NameScope parent)
  {
    this.parent = parent;
  }
}
