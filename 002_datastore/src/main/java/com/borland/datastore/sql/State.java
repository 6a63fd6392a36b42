/*
 * Holds the execution state of one statement: its SQL text and tree, the chain of plans, the
 * result cursor, the update count and a TableManager. init must run first, as it creates the
 * manager and takes a fresh id. resetState closes the result cursor and every plan and drops the
 * tree; closeState also drops the cached temp cursor and closes the manager. obtainTempCursor
 * keeps one temp table between calls and refills it while the column layout matches.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;

import java.io.InputStream;

public class State
{
  int id;
  /**
   * Static, so ids keep rising across every State; the first init gives 1.
   */
  static int counter;
  public InputStream blob;
  public Plan plans;
  SqlExprCursor tempTable;
  Cursor tempCursor;
  public Cursor resultCursor;
  public int updateCount;
  public String sql;
  public AST ast;
  public TableManager model;
  Object marker;
  DataRow currentRow;
  
  // reuses the cached temp table when its column layout matches, otherwise builds a new one
  final Cursor obtainTempCursor(SqlContext astEvaluator, Cursor cursor)
    throws DataSetException
  {
    if ((tempCursor != null) && (tempCursor.canReuse()))
    {
      Column[] connectionCols = tempCursor.getColumns();
      Column[] firstCols = cursor.getColumns();
      if (connectionCols.length == firstCols.length)
      {
        for (int k = 0; k < firstCols.length; k++)
        {
          Column col = firstCols[k];
          Column cell = connectionCols[k];
          // Names are compared with ==, so they must be the same String objects; any mismatch, or
          // a different column count, drops the cache and falls through to building a new temp
          // table.
          if ((col.getColumnName() == cell.getColumnName()) && (col.getDataType() == cell.getDataType()) && (col.getScale() == cell.getScale())) {
            continue;
          }
          uncacheTemp();
          break;
        }
        if (tempCursor != null)
        {
          int[] ordinals = cursor.getOrdinals(true, firstCols.length);
          try
          {
            astEvaluator.sqlHelp.copyTemp(cursor, tempCursor, ordinals, true, true);
          }
          finally
          {
            // The rows are copied, so the source is closed, as makeTempTable does below.
            cursor.close();
          }
          return tempCursor;
        }
      }
    }
    else
    {
      uncacheTemp();
      tempCursor = astEvaluator.sqlHelp.makeTempTable(cursor, true, true, false);
      tempCursor.cache();
      return tempCursor;
    }
    uncacheTemp();
    tempCursor = astEvaluator.sqlHelp.makeTempTable(cursor, true, true, false);
    tempCursor.cache();
    return tempCursor;
  }
  
  /**
   * Walks the plan chain closing each plan's cursors, leaving plans null.
   */
  final void releasePlans()
    throws DataSetException
  {
    if (tempTable != null)
    {
      tempTable.close();
      tempTable = null;
    }
    while (plans != null)
    {
      plans.closeCursors();
      plans = plans.next;
    }
    currentRow = null;
  }
  
  public final void resetState()
    throws DataSetException
  {
    if (resultCursor != null)
    {
      resultCursor.close();
      resultCursor = null;
    }
    releasePlans();
    ast = null;
  }
  
  public void closeState()
    throws DataSetException
  {
    uncacheTemp();
    resetState();
    if (model != null)
    {
      model.close();
      model = null;
    }
  }
  
  private void uncacheTemp()
    throws DataSetException
  {
    if (tempCursor != null)
    {
      tempCursor.uncache();
      tempCursor = null;
    }
  }
  
  public void init(DataStoreConnection connection)
  {
    model = new TableManager(connection);
    id = (++counter);
  }
}
