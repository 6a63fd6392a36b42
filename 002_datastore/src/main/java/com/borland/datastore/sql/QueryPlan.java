/*
 * Keeps one compiled table source of a query: its cursor, the data set behind it, an optional
 * second data set, and the column nodes that point into it. The constructor registers the plan as
 * access listener on both data sets, and accessChange then marks it changed, which isDirty
 * reports. release detaches the listeners, closes the data set and cursor and clears all three
 * references. The remaining helpers number, reset and collect the nodes together with the extra
 * node that getExtra creates on first use.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;

class QueryPlan
  extends BaseNode
  implements AccessListener
{
  Identifier expression;
  Cursor cursor;
  ColumnNode[] nodes;
  ColumnNode extra;
  int paramIndex;
  StorageDataSet dataSet;
  StorageDataSet auxSet;
  DataStoreConnection connection;
  boolean changed;
  String sql;
  boolean active;
  QueryPlan parent;
  
  /**
   * Only the first node is checked; if it already has this level and qualifier the whole array
   * counts as current. Otherwise each node's type flags are overwritten with the level, dropping
   * earlier bits.
   */
  final void updateNodes(int level, Identifier par)
  {
    if ((nodes.length <= 0) || ((nodes[0].level == level) && (((BaseNode)nodes[0]).qualifier == par))) {
      return;
    }
    for (int i = 0; i < nodes.length; i++)
    {
      ColumnNode n = nodes[i];
      n.level = level;
      ((ExprType)n.typeInfo).flags = level;
      ((BaseNode)n).qualifier = par;
    }
  }
  
  public void accessChange(AccessEvent ev)
  {
    // Only events with ID 2 matter; with no data set left, only reason 7 releases the plan, and a
    // failure there is ignored.
    if (ev.getID() == 2) {
      if (dataSet == null)
      {
        if (ev.getReason() != 7) {
          return;
        }
        try
        {
          release();
        }
        catch (DataSetException ex) {}
      }
      else
      {
        changed = true;
      }
    }
  }
  
  final boolean isDirty()
  {
    return changed;
  }
  
  final void release()
    throws DataSetException
  {
    // IllegalArgumentException from detaching or closing is swallowed so the cursor is still
    // closed and the references cleared.
    try
    {
      if (dataSet != null)
      {
        ((DataSet)dataSet).removeAccessListener(this);
        ((DataSet)dataSet).close();
      }
      if (auxSet != null) {
        ((DataSet)auxSet).removeAccessListener(this);
      }
    }
    catch (IllegalArgumentException ex) {}
    if (cursor != null) {
      SqlHelp.close(connection, cursor, dataSet);
    }
    cursor = null;
    dataSet = null;
    auxSet = null;
  }
  
  /**
   * Nodes get consecutive indexes after start and the last is returned: start 4 with three nodes
   * gives 5, 6, 7 and returns 7. The extra node gets -(level + 1), e.g. -1 at level 0, outside the
   * positive sequence.
   */
  final int numberNodes(int start)
  {
    for (int i = 0; i < nodes.length; i++)
    {
      ColumnNode n = nodes[i];
      n.index = (++start);
    }
    if (extra != null) {
      extra.index = (-(extra.level + 1));
    }
    return start;
  }
  
  final void collectNodes(ExprList list)
  {
    for (int i = 0; i < nodes.length; i++)
    {
      ColumnNode n = nodes[i];
      if (n.count > 0) {
        list.add(n);
      }
    }
    if ((extra != null) && (extra.count > 0)) {
      list.add(extra);
    }
  }
  
  final void resetNodes(int level)
  {
    for (int i = 0; i < nodes.length; i++)
    {
      ColumnNode n = nodes[i];
      n.next = null;
      n.count = 0;
      n.tableIndex = level;
      n.index = n.order;
    }
    if (extra != null)
    {
      extra.next = null;
      extra.count = 0;
      extra.tableIndex = level;
      extra.index = extra.order;
    }
  }
  
  /**
   * Made on the first call from the plan's name and paramIndex, then reused.
   */
  final ColumnNode getExtra()
  {
    if (extra == null) {
      extra = new ColumnNode(super.name, paramIndex);
    }
    return extra;
  }
  
  public String toString()
  {
    return expression.toString();
  }
  
  QueryPlan(DataStoreConnection connection, Identifier base, Identifier expression, Cursor cursor, StorageDataSet dataSet, StorageDataSet auxSet, ColumnNode[] nodes, int pushdownCount)
  {
    super.name = base;
    this.nodes = nodes;
    this.expression = expression;
    paramIndex = pushdownCount;
    this.cursor = cursor;
    this.dataSet = dataSet;
    this.auxSet = auxSet;
    this.connection = connection;
    if (dataSet != null) {
      ((DataSet)dataSet).addAccessListener(this);
    }
    if (auxSet != null) {
      ((DataSet)auxSet).addAccessListener(this);
    }
  }
}
