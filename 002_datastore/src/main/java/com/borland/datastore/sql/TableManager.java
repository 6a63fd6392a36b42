/*
 * Performs table and index DDL on a data store connection and opens table cursors for query
 * resolution. Opened tables are kept as QueryPlan entries in a chain linked through parent from
 * head, each with an active flag. openCursor reuses an inactive entry for the same table, or opens
 * a second cursor that shares an active entry's cursor. releaseUnused then releases the entries
 * that no query reactivated since its previous call. Problems are reported through QueryError.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;

import java.util.Vector;

class TableManager {
  DataStoreConnection connection;
  QueryPlan head;

  final void lockTable(Identifier id) throws DataSetException {
    connection.lockTableStream(id.toString());
  }

  /**
   * Opens the connection first, then opens the named table with resolvability set to -1.
   */
  private final TableDataSet openTable(String name) throws DataSetException {
    openConnection();
    TableDataSet table = new TableDataSet();
    table.setStore(connection);
    table.setStoreName(name);
    MatrixData.setResolvable(table, -1);
    table.open();
    return table;
  }

  /**
   * Builds an index descriptor from parsed options. The bits for desc, nocase and ci are combined
   * with OR, so any mix may be set. A null identifier or key spec passes null for that part.
   */
  static final Object createSortDescriptor(Identifier id, boolean desc,
                                           boolean ci, boolean nocase,
                                           KeySpec ref,
                                           KeySpec collate) {
    int sd_options = 0;
    if (desc) {
      sd_options |= 0xe;
    }
    if (nocase) {
      sd_options |= 1;
    }
    if (ci) {
      sd_options |= 2;
    }

    return new SortDescriptor(id == null ? null : id.toString(),
                              ref == null ? null : ref.getKeys(),
                              collate == null ? null : collate.getDescending(),
                              null, sd_options);
  }

  final void dropIndex(Identifier iid,
                       Identifier tid) throws DataSetException {
    String table_name = tid.toString();
    String index_name = iid.toString();
    // The table is checked before the index, so a missing table gets its own error.
    if (!tableExists(table_name)) {
      QueryError.tableNotFound(0, table_name);
    }
    if (!SqlHelp.dropIndex(connection, table_name, index_name)) {
      QueryError.indexNotFound(0, index_name, table_name);
    }
  }

  final void createIndex(Identifier id, Object descriptor) throws
      DataSetException {
    String table_name = id.toString();
    SortDescriptor sd = (SortDescriptor) descriptor;
    // Key columns and the index name are checked before the table is opened.
    checkColumns(table_name, sd.getKeys());
    if (hasIndex(table_name, sd.getIndexName())) {
      QueryError.duplicateIndex(sd.getIndexName(), table_name);
    }
    TableDataSet table = new TableDataSet();
    table.setStoreName(table_name);
    table.setStore(connection);
    MatrixData.setResolvable(table, -1);
    table.open();
    // The table is closed whether or not index creation throws.
    try {
      SqlHelp.createIndex(connection, table, sd);
    }
    finally {
      table.close();
    }
  }

  final void dropTable(Identifier id) throws DataSetException {
    String table_name = id.toString();
    if (!tableExists(table_name)) {
      QueryError.tableNotFound(0, table_name);
    }
    // The table is opened once before its stream is closed and deleted.
    openTable(table_name);
    connection.closeStream(table_name);
    connection.deleteStream(table_name);
  }

  /**
   * Changes are applied in a fixed order: index drops, default clears, column drops, column adds,
   * new defaults, and then a restructure only when the table reports it needs one. A default is
   * changed by cloning the column, altering the clone and passing it to changeColumn at the
   * column's ordinal.
   */
  final void restructureTable(Identifier id,
                              Column[] adds,
                              Vector drops,
                              Vector defclears,
                              Column[] newDefs,
                              Vector indexes,
                              Vector indexdrops) throws DataSetException {
    int i;
    int count;
    TableDataSet table = new TableDataSet();
    table.setStoreName(id.toString());
    table.setStore(connection);
    table.open();
    try {
      count = indexdrops.size();
      for (i = 0; i < count; i++) {
        table.dropIndex((SortDescriptor) indexdrops.elementAt(i), null);
      }

      count = defclears.size();
      for (i = 0; i < count; i++) {
        Column col = table.getColumn((String) defclears.elementAt(i));
        Column col_mod = (Column) col.clone();
        col_mod.setDefault(null);
        table.changeColumn(col.getOrdinal(), col_mod);
      }
      count = drops.size();
      for (i = 0; i < count; i++) {
        table.dropColumn((String) drops.elementAt(i));
      }
      if (adds != null) {
        for (i = 0; i < adds.length; i++) {
          table.addColumn(adds[i]);
        }
      }

      if (newDefs != null) {
        for (i = 0; i < newDefs.length; i++) {
          Column new_def = newDefs[i];
          Column colp =
              table.getColumn(new_def.getColumnName());
          Column col_mod = (Column) colp.clone();
          col_mod.setDefault(new_def.getDefault());
          table.changeColumn(colp.getOrdinal(), col_mod);
        }
      }

      if (table.getNeedsRestructure()) {
        table.restructure();
      }
    }
    finally {
      table.close();
    }
  }

  /**
   * Reports an existing name. Otherwise it opens the table with the given columns, not resolvable,
   * and passes each index descriptor to setSort before closing.
   */
  final void createTable(Identifier id, Object columns, Vector indexes) throws
      DataSetException {
    String table_name = id.toString();
    if (tableExists(table_name)) {
      QueryError.duplicateTable(table_name);
    }
    Column[] cols = (Column[]) columns;
    TableDataSet table = new TableDataSet();
    table.setStoreName(table_name);
    table.setStore(connection);
    table.setColumns(cols);
    table.setResolvable(false);
    table.open();
    try {
      if (indexes != null) {
        for (int i = 0; i < indexes.size(); i++) {
          table.setSort((SortDescriptor) indexes.elementAt(i));
        }
      }
    }
    finally {
      table.close();
    }
  }

  /**
   * Each key must equal a column name exactly, case included, and a missing key is reported. For
   * keys {A, B} against columns A and C, B is reported.
   */
  final void checkColumns(String tableName, String[] keys) throws
      DataSetException {
    StreamProperties prop = SqlHelp.
        getStreamProperties(connection, tableName, (short) -32768);
    if (prop == null) {
      QueryError.tableNotFound(0, tableName);
    }
    Column[] cols = prop.getColumns();
    int i;
    for (i = 0; i < keys.length; i++) {
      String colname = keys[i];
      int j;
      for (j = 0;
           j < cols.length && !colname.equals(cols[j].getColumnName()); j++) {
        ;
      }
      if (j == cols.length) {
        QueryError.columnNotFound(0, colname);
      }
    }
  }

  /**
   * Only some data type codes take extra settings. For 10, a negative scale becomes 0 before
   * precision and scale are set; for 12 and 16, scaleNode is used as the max inline size; 17 also
   * sets the Java class when one is given. Other types get only name and type.
   */
  static Column createColumn(String colname, int datatype, Object javatypeNode,
                             int precision, int scaleNode) {
    Column column = null;
    try {
      column = new Column(colname, colname, datatype);
      switch (datatype) {
        case 10:
          if (scaleNode < 0) {
            scaleNode = 0;
          }
          column.setPrecision(precision);
          column.setScale(scaleNode);
          break;
        case 12:
        case 16:
          column.setPrecision(precision);
          column.setMaxInline(scaleNode);
          break;
        case 17:
          if (javatypeNode != null) {
            column.setJavaClass(javatypeNode.toString());
          }
          column.setPrecision(precision);
          column.setMaxInline(scaleNode);
          break;
        default:
      }
    }
    catch (DataSetException ex) {
    }
    return column;
  }

  /**
   * Three cases follow findEntry. With no entry, a new cursor and its data set are opened. An
   * inactive entry is reactivated under the new alias and its existing nodes are rescoped, with no
   * new cursor. For an active entry, a further cursor is opened on the table with the entry's
   * cursor, and that cursor's data set goes to the new plan.
   */
  final QueryPlan openCursor(QueryResolver queryResolver, int ptoken,
                             Identifier table, Identifier id,
                             int scopeSlot) {
    String table_name = table.toString();
    try {
      if (!tableExists(table_name)) {
        QueryError.tableNotFound(ptoken, table_name);
      }
      StorageDataSet data_set = null;
      Cursor cursor = null;
      Cursor table_cursor;
      QueryPlan entry = findEntry(table_name);
      if (entry == null) {
        table_cursor = SqlHelp.openCursor(connection, table_name);
        data_set = SqlHelp.getDataSetOf(table_cursor);
      }
      else {
        if (!entry.active) {
          entry.active = true;
          ((BaseNode) entry).name = id;
          queryResolver.aliasScope.add(entry, false);
          entry.updateNodes(scopeSlot, id);
          queryResolver.nameScope.addAll(entry.nodes, true);
          return entry;
        }
        else {
          cursor = entry.cursor;
          table_cursor = SqlHelp.openCursor(connection, table_name, cursor);
        }
      }
      Column[] cols = table_cursor.getColumns();
      ColumnNode[] col_nodes = new ColumnNode[cols.length];
      int i = 0;
      for (; i < col_nodes.length; i++) {
        // Each column node records its ordinal in the table and the scope slot.
        col_nodes[i] = new ColumnNode(id, cols[i], i, scopeSlot);
      }
      queryResolver.nameScope.addAll(col_nodes, true);

      QueryPlan query_plan =
          new QueryPlan(connection, id, table, table_cursor,
                        data_set,
                        data_set == null ? SqlHelp.getDataSetOf(cursor) : null,
                        col_nodes, scopeSlot);
      query_plan.sql = table_name;
      queryResolver.aliasScope.add(query_plan, false);
      addEntry(query_plan);
      return query_plan;
    }
    catch (DataSetException err) {
      QueryError.dataSetError(ptoken, table_name, err.getMessage());
    }
    return null;
  }

  final boolean hasIndex(String table_name, String index_name) throws
      DataSetException {
    return SqlHelp.indexExists(connection, table_name, index_name);
  }

  final boolean tableExists(String tn) throws DataSetException {
    return SqlHelp.exists(connection, tn, -32768);
  }

  final void openConnection() {
    try {
      connection.open();
    }
    catch (DataSetException ex) {
      QueryError.connectionFailed();
    }
  }

  /**
   * Entries left inactive since the last call are released and unlinked. Survivors are then marked
   * inactive, so each must be reactivated by openCursor before the next call or it is released
   * then.
   */
  final void releaseUnused() throws DataSetException {
    QueryPlan S;
    QueryPlan P = null;
    for (S = head; S != null; S = S.parent) {
      if (!S.active) {
        S.release();
        if (P == null) {
          head = S.parent;
        }
        else {
          P.parent = S.parent;
        }
      }
      else {
        P = S;
      }
      // Runs for released entries too, after they are unlinked.
      S.active = false;
    }
  }

  /**
   * Appends at the tail, so head is the oldest entry.
   */
  private final void addEntry(QueryPlan entry) {
    entry.active = true;
    if (head == null) {
      head = entry;
    }
    else {
      QueryPlan p = head;
      for (; p.parent != null; p = p.parent) {;

      }
      p.parent = entry;
    }
  }

  /**
   * Prefers the first inactive entry for the table, falls back to the first active one, and
   * returns null when none matches.
   */
  private final QueryPlan findEntry(String table_name) {
    QueryPlan M = null;
    QueryPlan S = head;
    for (; S != null; S = S.parent) {
      if (S.sql.equals(table_name)) {
        if (!S.active) {
          return S;
        }
        else if (M == null) {
          M = S;
        }
      }
    }
    return M;
  }

  /**
   * Two passes release every entry: the first drops inactive entries and marks the rest inactive,
   * and the second drops those.
   */
  public final void close() throws DataSetException {
    releaseUnused();
    releaseUnused();
    connection = null;
  }

  TableManager(DataStoreConnection _conn) {
    connection = _conn;
  }
}
