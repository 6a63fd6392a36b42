/*
 * Computes running aggregates (average, sum, minimum, maximum and count) over the rows of a parent
 * cursor, as a grouping cursor. Its output rows hold the leading columns of the parent, unless
 * sameColumnData is set, followed by one column per aggregate. resetAccumulators, accumulate and
 * calc share one running Variant and one count per aggregate. When the parent has no rows, first
 * still reports one row of empty aggregates.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlGroupCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class AggregateCursor
    extends SqlGroupCursor {
  /**
   * Set by first when the parent has no rows, so the next call to next returns false once and ends
   * the single empty-aggregate row.
   */
  private boolean emptyGroup;
  private boolean grouped;
  private int aggregateCount;
  private int[] counts;
  private Variant[] results;
  /**
   * Ordinal of the first aggregate column: start when the leading columns are copied, otherwise 0.
   */
  private int offset;
  private AST[] aggregates;
  private Column[] columns;

  public void dump() {
  }

  /**
   * Ordinals below offset are not aggregates and are left untouched. Average divides the running
   * sum by the non-null count: values 2, null and 4 give sum 6 and count 2, so 3.0. With no
   * non-null values the result is null.
   */
  protected void calc(int ordinal, Variant value) throws DataSetException {
    ordinal -= offset;
    if (ordinal >= 0) {
      switch (aggregates[ordinal].tag) {
        case 56: // average
          if (counts[ordinal] == 0) {
            value.setAssignedNull();
          }
          else {
            value.setDouble(results[ordinal].getAsDouble() / counts[ordinal]);
          }
          break;
        case 57: // sum
        case 58: // minimum
        case 59: // maximum
          value.setVariant(results[ordinal]);
          break;
        case 60: // count
          value.setInt(counts[ordinal]);
          break;
      }
    }
  }

  protected void accumulate() throws DataSetException {
    // With a grouped cursor over the same column data, the first aggregate slot is skipped here
    // and never accumulated.
    int i = grouped && sameColumnData ? 1 : 0;
    for (; i < this.aggregateCount; i++) {
      AST aggregate = aggregates[i];
      int idx = i + offset;
      Variant target = results[i];
      Variant source = cursor.getValue(idx);
      switch (aggregate.tag) {
        case 56: // average
        case 57: // sum
          if (!source.isNull()) {
            ++counts[i];
            if (target.isNull()) {
              target.setVariant(source);
            }
            else {
              target.add(source, target);
            }
          }
          break;
        case 58: // minimum
        case 59: // maximum
          // A null target takes the source as it is, so the first row seeds the extreme even when
          // that value is null.
          if (target.isNull()) {
            target.setVariant(source);
          }
          else if (!source.isNull()) {
            int cmpResult = target.compareTo(source);
            if ( (cmpResult > 0 && aggregate.tag == 58) ||
                (cmpResult < 0 && aggregate.tag == 59)) {
              target.setVariant(source);
            }
          }
          break;
        case 60: // count
          if (!source.isNull()) {
            ++counts[i];
          }
          break;
      }
    }
    // Slots past aggregateCount count every row, whatever its values.
    for (i = this.aggregateCount; i < aggregates.length; i++) {
      ++counts[i];
    }
  }

  protected void resetAccumulators() throws DataSetException {
    int i = 0;
    for (; i < aggregates.length; i++) {
      results[i].setAssignedNull();
      counts[i] = 0;
    }
  }

  public Column[] getColumns() throws DataSetException {
    return columns;
  }

  public boolean next() throws DataSetException {
    if (emptyGroup) {
      emptyGroup = false;
      return false;
    }
    else {
      return super.next();
    }
  }

  /**
   * Always returns true: an empty parent still produces one row, with null sums, averages,
   * minimums and maximums and zero counts.
   */
  public boolean first() throws DataSetException {
    if (!super.first()) {
      emptyGroup = true;
      resetAccumulators();
      calc();
    }
    else {
      emptyGroup = false;
    }
    return true;
  }

  AggregateCursor(Cursor parentCursor, SqlContext evaluator,
                  int aggregateCount,
                  int start, AST[] aggregates,
                  boolean selectAll,
                  boolean sameColumnData) throws
      DataSetException {
    // For example, start 2 and three aggregates without sameColumnData give five columns, with
    // aggregates at ordinals 2 to 4 named AGG0 to AGG2.
    int size = (sameColumnData ? 0 : start) + aggregates.length;
    this.aggregates = aggregates;
    offset = 0;
    results = new Variant[aggregates.length];
    counts = new int[aggregates.length];
    columns = new Column[size];
    this.aggregateCount = aggregateCount;
    // Every entry is -1, both for copied leading columns and for aggregate columns.
    int[] keyItems = new int[size];

    if (!sameColumnData) {
      offset = start;
      Column[] parentColumns = parentCursor.getColumns();
      for (int i = 0; i < start; i++) {
        keyItems[i] = -1;
        columns[i] = parentColumns[i];
      }
    }
    for (int i = 0; i < aggregates.length; i++) {
      int j = i + offset;
      keyItems[j] = -1;
      columns[j] = new Column("AGG".concat(String.valueOf(i)), null,
                              ( (ExprType) aggregates[i]).typeCode);
      columns[j].setScale( ( (ExprType) aggregates[i]).scale);
      results[i] = new Variant();
    }

    // Grouping applies only when not selecting everything and the first aggregate's intValue is
    // non-zero.
    grouped = !selectAll && aggregates[0].intValue != 0;
    super.init(evaluator.connection, parentCursor, start, keyItems,
               aggregates.length,
               columns, grouped, sameColumnData);
    evaluator.sqlHelp.setBlobUser(this);
  }
}
