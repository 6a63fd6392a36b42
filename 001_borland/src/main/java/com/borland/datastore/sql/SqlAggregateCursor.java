/*
 * Computes SQL aggregate results (average, sum, minimum, maximum, count) over the rows of a source
 * cursor, building on the grouping cursor it extends. accumulate folds the current source row into
 * per-aggregate accumulators held in values and counts. resetAccumulators clears those
 * accumulators for a new group, and calc turns them into the output value of one result column.
 * The constructor lays out the result columns, optionally with the source columns first, and hands
 * that layout to init. first and next together make an empty source yield exactly one row.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlGroupCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class SqlAggregateCursor extends SqlGroupCursor {
  private boolean done, grouped;
  private int aggregateCount;
  private int[] counts;
  private AST[] aggregates;
  private Variant[] values;
  private Column[] columns;
  /**
   * Number of leading source columns in the result row, or 0 when the list is trimmed; calc
   * subtracts it to find the aggregate index.
   */
  private int offset;

  public void dump() {
  }

  protected void calc(int col, Variant val) throws DataSetException {
    // Example: with three source columns kept, result column 4 maps to aggregate 1, while columns
    // 0 to 2 are source columns and leave val untouched.
    int aggIndex = col - offset;
    if (aggIndex < 0) {
      return;
    }

    AST ast;
    ast = aggregates[aggIndex];

    // 56: average, 57: sum, 58: minimum, 59: maximum, 60: count
    switch (ast.tag) {
      case 60:
        val.setInt(counts[aggIndex]);
        break;
      case 57:
      case 58:
      case 59:
        val.setVariant(values[aggIndex]);
        break;
      case 56:
        // A group whose inputs were all NULL has count 0, so the average is NULL rather than a
        // division by zero; for 10, NULL and 20 the sum 30 over count 2 gives 15.0.
        if (counts[aggIndex] == 0) {
          val.setAssignedNull();
        } else {
          val.setDouble(values[aggIndex].getAsDouble() / counts[aggIndex]);
        }
        break;
    }
  }

  protected void accumulate() throws DataSetException {
    Variant tmp;
    int agg = 0;
    // when grouped on unchanged column data the first aggregate is skipped
    if (grouped) {
      if (sameColumnData) {
        agg = 1;
      }
    }

    for (; agg < aggregateCount; agg++) {
      AST ast = aggregates[agg];
      int col = agg + offset;
      tmp = values[agg];

      Variant value = cursor.getValue(col);
      switch (ast.tag) {
        case 58:
        case 59:
          // NULL inputs never replace an accumulator that is already set; while the accumulator is
          // still NULL, any value, even NULL, is copied in.
          if (tmp.isNull()) {
            // initialize accumulator
            tmp.setVariant(value);
          } else if (!value.isNull()) {
            int compare = tmp.compareTo(value);
            // compareTo above zero means the accumulator is larger, so a minimum takes the new
            // value; below zero means it is smaller, so a maximum does.
            if (compare > 0 && ast.tag == 58 || compare < 0 && ast.tag == 59) {
              tmp.setVariant(value);
            }
          }
          break;
        case 57:
        case 56:
          if (!value.isNull()) {
            // Sum shares the average's counter, which counts only non-NULL inputs, and add writes
            // the running total back into tmp in place.
            counts[agg]++;
            if (tmp.isNull()) {
              // initialize accumulator
              tmp.setVariant(value);
            } else {
              tmp.add(value, tmp);
            }
          }
          break;
        case 60:
          if (!value.isNull()) {
            counts[agg]++;
          }
          break;
      }
    }

    // the remaining aggregates only count rows
    for (int i = aggregateCount; i < aggregates.length; i++) {
      counts[i]++;
    }
  }

  /**
   * Resets the aggregates for new grouping
   */
  protected void resetAccumulators() throws DataSetException {
    // Reset all accumulators
    for (int i = 0; i < aggregates.length; i++) {
      values[i].setAssignedNull();
      counts[i] = 0;
    }
  }

  public Column[] getColumns() throws DataSetException {
    return columns;
  }

  public boolean next() throws DataSetException {
    // done is set only by first on an empty source; it ends the result after the single NULL row
    // and clears itself so a later scan starts fresh.
    if (done) {
      done = false;
      return false;
    }
    return super.next();
  }

  public boolean first() throws DataSetException {
    if (!super.first()) {
      // without source rows one row with NULL aggregates is returned
      done = true;
      resetAccumulators();
      calc();
    } else {
      done = false;
    }
    return true;
  }

  SqlAggregateCursor(Cursor source, SqlContext engine, int offSet,
                     int columnCount, AST[] aggrs, boolean isGrouped, boolean trimList)
      throws DataSetException {
    // trimList drops the source columns, so the result then holds only the aggregates.
    int size = trimList ? aggrs.length : columnCount + aggrs.length;
    aggregates = aggrs;
    offset = 0;
    values = new Variant[aggrs.length]; // aggregate values
    counts = new int[aggrs.length];
    columns = new Column[size];
    // Aggregates from this position on are not read from the source; accumulate only counts rows
    // for them.
    aggregateCount = offSet;
    int[] cols = new int[size];
    if (!trimList) {
      offset = columnCount;
      // the source columns precede the aggregates
      Column[] srcCols = source.getColumns();
      for (int i = 0; i < columnCount; i++) {
        cols[i] = -1;
        columns[i] = srcCols[i];
      }
    }

    for (int i = 0; i < aggrs.length; i++) {
      int n = i + offset;
      cols[n] = -1;
      columns[n]
          = new Column("AGG" + i, null, ((ExprType) aggrs[i]).typeCode);
      columns[n].setScale(((ExprType) aggrs[i]).scale);
      values[i] = new Variant();
    }

    // grouped is true only for a cursor not already grouped whose first aggregate has a non-zero
    // intValue; it is passed to init and enables the skip in accumulate.
    grouped = !isGrouped && aggrs[0].intValue != 0;
    init(engine.connection, source, columnCount, cols, aggrs.length, columns, grouped, trimList);

    engine.sqlHelp.setBlobUser(this); // registers this cursor as blob user
  }
}
