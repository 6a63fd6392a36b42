package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * The rows of a table whose columns equal given values, for tables without a usable index. The
 * plan fills columns and locateValues after construction and may change the values before each
 * run; the rows are read in table order.
 */
public class SqlLocateCursor extends SqlNavCursor
{
  public RowVariant[] locateValues;
  private int[] columns;
  private CachedRowCursor dataCursor;
  private IndexListener indexAccessor;
  private DataStoreConnection connection;

  /**
   * Takes the layout of the table's cursor; called once the columns are filled in.
   */
  public void init() throws DataSetException
  {
    int colCount = dataCursor.getColumnCount();
    KeyElement[] ksel = new KeyElement[colCount];
    RowVariant[] vars = new RowVariant[colCount];
    for (int fno = 0; fno < colCount; ++fno)
    {
      vars[fno] = dataCursor.getRowVariant(fno);
      ksel[fno] = dataCursor.getKeyElement(fno);
    }
    init(ksel, vars);
  }

  /**
   * A null column value matches nothing, as in SQL.
   */
  private final boolean matches() throws DataSetException
  {
    for (int i = 0; i < columns.length; i++)
    {
      Variant value = dataCursor.getValue(columns[i]);
      if (value.isNull() || !value.equals(locateValues[i]))
        return false;
    }
    return true;
  }

  private final boolean seek(boolean found) throws DataSetException
  {
    while (found && !matches())
      found = dataCursor.next();
    if (found && indexAccessor != null && indexAccessor.rowListener != null)
    {
      indexAccessor.rowListener.lockRow(connection, dataCursor.owner.cachedKey, false);
    }
    return found;
  }

  public boolean first() throws DataSetException
  {
    return seek(dataCursor.first());
  }

  public boolean next() throws DataSetException
  {
    return seek(dataCursor.next());
  }

  public void provideFieldBytes(int fno, int offset)
  {
    dataCursor.provideFieldBytes(fno, offset);
  }

  protected void getRowOffsets(int ordinal) throws DataSetException
  {
    dataCursor.getRowOffsets(ordinal);
  }

  public long getThisInternalRow(int bogoflags) throws DataSetException
  {
    return dataCursor.getThisInternalRow(0);
  }

  public Column[] getColumns() throws DataSetException
  {
    return dataCursor.getColumns();
  }

  /**
   * The rows of the table: at most this many rows match.
   */
  public int getRowCount() throws DataSetException
  {
    return dataCursor.getRowCount();
  }

  /**
   * Like SqlIndexCursor, only a cursor carrying flag 8 closes itself and its data cursor.
   */
  public void close() throws DataSetException
  {
    if ((flags & 8) != 0)
    {
      super.close();
      dataCursor.close();
    }
  }

  public SqlLocateCursor sqlLocateCursor()
  {
    return this;
  }

  SqlLocateCursor(DataStoreConnection connection, CachedRowCursor dataCursor, int[] columns,
                  RowVariant[] locateValues)
  {
    this.connection = connection;
    this.dataCursor = dataCursor;
    this.columns = columns;
    this.locateValues = locateValues;
    indexAccessor = ((TxOperation) dataCursor.owner).txLog;
  }
}
