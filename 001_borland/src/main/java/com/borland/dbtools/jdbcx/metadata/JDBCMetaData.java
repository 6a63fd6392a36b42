/*
 * Reads JDBC DatabaseMetaData for one database and turns it into the explorer's model objects.
 * Table types become TableGroupInfo groups, getTables rows become TableInfo entries, and per-table
 * calls add columns, primary key, foreign keys and indexes; procedures, their parameters and their
 * source text load separately. Every loader gets DatabaseMetaData from a DatabaseInfo, passes
 * SQLAdapter result sets through adapt(1, null), and closes the result set in a separate try.
 * Exceptions are swallowed or printed, so a failing driver call keeps whatever was collected up to
 * that point. loadPrimaryKey matches key columns against table.getFields(), so it depends on the
 * fields having been set first.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dx.sql.dataset.QueryDataSet;
import com.borland.dx.sql.dataset.QueryDescriptor;
import com.borland.sql.SQLAdapter;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class JDBCMetaData implements JDBCExplorerMetaData {
  /**
   * Database read by loadProcedures, loadTables, loadIndexes and getTableTypes; the other loaders
   * use the DatabaseInfo reached through their TableInfo or ProcedureInfo argument instead.
   */
  DatabaseInfo databaseInfo;

  /**
   * Maps a DatabaseMetaData procedureColumn code to a string from Res.bundle by index; the
   * metaData argument is not consulted. Result and return columns share entry 26, and any code
   * outside the six listed constants gets entry 21, the same entry loadProcedures uses for an
   * unrecognized procedure type.
   */
  static String parameterTypeName(DatabaseMetaData metaData, int paramType) {
    String parameterType = "";
    switch (paramType) {
    case DatabaseMetaData.procedureColumnUnknown:
      parameterType = Res.bundle.getString(22);
      break;
    case DatabaseMetaData.procedureColumnIn:
      parameterType = Res.bundle.getString(23);
      break;
    case DatabaseMetaData.procedureColumnInOut:
      parameterType = Res.bundle.getString(24);
      break;
    case DatabaseMetaData.procedureColumnResult:
      parameterType = Res.bundle.getString(26);
      break;
    case DatabaseMetaData.procedureColumnOut:
      parameterType = Res.bundle.getString(25);
      break;
    case DatabaseMetaData.procedureColumnReturn:
      parameterType = Res.bundle.getString(26);
      break;
    default:
      parameterType = Res.bundle.getString(21);
    }
    return parameterType;
  }

  /**
   * Linear, case-sensitive search that returns the first field whose name equals name, or null
   * when none does; loadPrimaryKey stores that null directly in its key field array.
   */
  ColumnInfo findColumnByName(String name, ColumnInfo[] columns) {
    ColumnInfo inColumn = null;
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getFieldName().equals(name)) {
        inColumn = columns[i];
        break;
      }
    }
    return inColumn;
  }

  // Doubles single quotes so a value can be placed inside an SQL string literal.
  private static String quoteLiteral(String value) {
    // Example: O'Neil becomes O''Neil; a null value is returned as null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * This method loads the parameters for this procedure.
   */
  public void loadProcedureParameters(ProcedureInfo procedure) {
    ResultSet rs = null;
    try {
      DatabaseMetaData metaData = procedure.getDatabaseInfo().getMetaData();
      // The pattern % requests every column of the named procedure; catalog and schema are null,
      // so by JDBC rules they do not narrow the search.
      rs = metaData.getProcedureColumns(null, null, procedure.getName(), "%");
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      while (rs.next()) {
        String name = rs.getString("COLUMN_NAME");
        int paramType = rs.getInt("COLUMN_TYPE");
        String nativeType = rs.getString("TYPE_NAME");
        rs.getShort("DATA_TYPE");
        int precision = rs.getInt("PRECISION");
        int length = rs.getInt("LENGTH");
        short scale = rs.getShort("SCALE");
        String parameterType = parameterTypeName(metaData, paramType);
        ProcedureParameterInfo param = new ProcedureParameterInfo(procedure);
        param.setName(name);
        param.setParameterType(parameterType);
        param.setNativeType(nativeType);
        param.setPrecision(precision);
        param.setLength(length);
        param.setScale(scale);
        // Each row becomes one parameter, appended in the order the driver returns the rows.
        procedure.addParameter(param);
      }
    }
    catch (Exception e) {}
    // A failure part way through the rows keeps the parameters already added, and the method still
    // goes on to load the source text.
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}

    // Second phase: fetch the procedure body with a product-specific catalog query. Only product
    // names equal to oracle or interbase, ignoring case, get a query; for any other product
    // selectSQL stays empty and the text is set to the empty string.
    String selectSQL = "";
    String procedureText = "";
    try {
      QueryDataSet qds = new QueryDataSet();
      String productName = procedure.getDatabaseInfo().getDatabaseProductName();
      if (productName.equalsIgnoreCase("oracle")) {
        // Oracle keeps source in ALL_SOURCE one row per line, so ORDER BY LINE keeps the rows in
        // the right sequence for the concatenation below; the owner filter uses the procedure's
        // schema.
        selectSQL = "SELECT TEXT FROM SYS.ALL_SOURCE WHERE (TYPE = 'PROCEDURE' OR TYPE = 'FUNCTION')"
            + " AND OWNER = '" + quoteLiteral(procedure.getSchema()) + "' AND NAME = '"
            + quoteLiteral(procedure.getName()) + "' ORDER BY LINE";
      }
      else if (productName.equalsIgnoreCase("interbase")) {
        // InterBase holds the body in a single column of RDB$PROCEDURES, read from the first
        // column of the result.
        selectSQL = "SELECT RDB$PROCEDURE_SOURCE FROM RDB$PROCEDURES WHERE RDB$PROCEDURE_NAME = '" +
            quoteLiteral(procedure.getName()) + "'";
      }
      if (selectSQL.length() > 0) {
        qds.setMetaDataUpdate(0);
        qds.setQuery(new QueryDescriptor(procedure.getDatabaseInfo().getDatabase(), selectSQL));
        qds.executeQuery();
        // The first row seeds the text and each later row is appended directly with no separator,
        // so rows "A" and "B" give "AB".
        if (qds.getRowCount() > 0) {
          qds.first();
          procedureText = qds.getString(0);
          while (qds.next())
            procedureText = String.valueOf(procedureText) + String.valueOf(qds.getString(0));
        }
        qds.close();
      }
    }
    catch (Exception e) {
      // Any failure in the text query discards the partial text, so the procedure never keeps a
      // fragment.
      procedureText = "";
    }
    procedure.setText(procedureText);
    // Reached on every path, including after a failure in either phase.
    procedure.setLoaded();
  }

  /**
   * This method loads the procedure list for this database.
   */
  public void loadProcedures() {
    ResultSet rs = null;
    Vector resultVector = new Vector();
    try {
      // Asks for every procedure in every catalog and schema.
      rs = databaseInfo.getMetaData().getProcedures(null, null, "%");
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      int colCount = rs.getMetaData().getColumnCount();
      int pType = 0;
      String pSchema = "";
      String pCatalog = null;
      String pName = null;
      String pRemarks = null;
      while (rs.next()) {
        // Positions beyond colCount are never read. Because the variables are declared outside the
        // row loop, a driver reporting fewer than eight columns leaves unread values at their
        // initial or previous row's contents.
        for (int i = 1; i <= colCount; ++i) {
          switch (i) {
          case 1:
            pCatalog = rs.getString(i);
            break;
          case 2:
            pName = rs.getString(i);
            break;
          case 3:
            pSchema = rs.getString(i);
            break;
          case 7:
            pRemarks = rs.getString(i);
            break;
          case 8:
            pType = rs.getInt(i);
            break;
          default:
            break;
          }
        }
        String procedureType = "";
        // Unknown, no-result and returns-result codes get their own labels; the no-result label is
        // a fixed English string, not a bundle entry, and any other code gets entry 21.
        switch (pType) {
        case DatabaseMetaData.procedureResultUnknown:
          procedureType = Res.bundle.getString(19);
          break;
        case DatabaseMetaData.procedureNoResult:
          procedureType = "No Result";
          break;
        case DatabaseMetaData.procedureReturnsResult:
          procedureType = Res.bundle.getString(20);
          break;
        default:
          procedureType = Res.bundle.getString(21);
        }
        // The constructor takes schema, name and catalog in that order, unlike the read order
        // above.
        ProcedureInfo pInfo = new ProcedureInfo(pSchema, pName, pCatalog, pRemarks, databaseInfo);
        pInfo.setProcedureType(procedureType);
        resultVector.addElement(pInfo);
      }
    }
    catch (Exception e) {}
    // A failing row stops the scan, but procedures read before it are still published below.
    if (rs != null) {
      try {
        rs.close();
      }
      catch (Exception closeEx) {}
    }
    // setProcedureInfos is called only when at least one procedure was read; otherwise the group
    // is left untouched.
    if (resultVector.size() > 0) {
      ProcedureInfo procedureInfos[] = new ProcedureInfo[resultVector.size()];
      for (int i = 0; i < resultVector.size(); ++i)
        procedureInfos[i] = (ProcedureInfo) resultVector.elementAt(i);
      databaseInfo.getProcedureGroupInfo().setProcedureInfos(procedureInfos);
    }
  }

  /**
   * This method performs the actual loading of the foreign keys for a TableInfo.
   *
   * @param table the table whose foreign keys are loaded
   */
  public void loadForeignKeys(TableInfo table) {
    Vector foreignKeyVector = new Vector();
    DatabaseInfo dbInfo = table.getDatabaseInfo();
    ResultSet rs = null;
    try {
      // Empty catalog and schema strings are passed as null, which by JDBC rules does not narrow
      // the search; the other per-table loaders convert them the same way.
      rs = dbInfo.getMetaData().getImportedKeys(table.getCatalog().length() > 0 ? table.getCatalog() : null,
          table.getSchema().length() > 0 ? table.getSchema() : null, table.getTableName());
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      ResultSetMetaData rsMetaData = rs.getMetaData();
      // Declared outside the row loop, so a row without PKCOLUMN_NAME or FKCOLUMN_NAME reuses the
      // previous row's value.
      String pkColumnName = new String();
      String fkColumnName = "";
      while (rs.next()) {
        String fkName = "";
        short updateRule = 0;
        short deleteRule = 0;
        String pkTableName = "";
        String name = "";
        // Columns are matched by name, ignoring case, so their position and any extra driver
        // columns do not matter.
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
          name = rsMetaData.getColumnName(i);
          if (name.equalsIgnoreCase("UPDATE_RULE")) {
            updateRule = rs.getShort(i);
          }
          else if (name.equalsIgnoreCase("DELETE_RULE")) {
            deleteRule = rs.getShort(i);
          }
          else if (name.equalsIgnoreCase("FK_NAME")) {
            fkName = rs.getString(i);
          }
          else if (name.equalsIgnoreCase("PKTABLE_NAME")) {
            pkTableName = rs.getString(i);
          }
          else if (name.equalsIgnoreCase("PKCOLUMN_NAME")) {
            pkColumnName = rs.getString(i);
          }
          else if (name.equalsIgnoreCase("FKCOLUMN_NAME")) {
            fkColumnName = rs.getString(i);
          }
        }
        // Rows of a multi-column key share FK_NAME; this search finds the key built for an earlier
        // row so its columns accumulate on one ForeignKey. Example: rows (FK_A, ORDER_ID) and
        // (FK_A, LINE_NO) yield one key with two fields.
        boolean keyFound = false;
        ForeignKey key = null;
        for (int i = 0; i < foreignKeyVector.size(); i++) {
          key = (ForeignKey) foreignKeyVector.elementAt(i);
          if (key.getName().equals(fkName)) {
            keyFound = true;
            break;
          }
        }
        if (!keyFound) {
          key = new ForeignKey(table);
          key.setDeleteRule(deleteRule);
          key.setUpdateRule(updateRule);
          key.setName(fkName);
          // The referenced table is looked up among tables already known to dbInfo; when none is
          // found the key keeps a null import table and no referenced column names.
          TableInfo importTable = dbInfo.getTableInfo(pkTableName);
          key.setImportTable(importTable);
          if (importTable != null)
            key.addImportTableFieldName(pkColumnName);
          // Now lets figure out the foreign key fields
          ColumnInfo importField = table.findField(fkColumnName);
          if (importField != null)
            key.addForeignKeyField(importField);
          foreignKeyVector.addElement(key);
        }
        else {
          if (dbInfo.getTableInfo(pkTableName) != null)
            key.addImportTableFieldName(pkColumnName);
          ColumnInfo importField = table.findField(fkColumnName);
          if (importField != null)
            key.addForeignKeyField(importField);
        }
      }
      // The array is built only after the whole loop, so setForeignKeys runs only when every row
      // was read and at least one key exists.
      if (foreignKeyVector.size() > 0) {
        ForeignKey foreignKeys[] = new ForeignKey[foreignKeyVector.size()];
        for (int i = 0; i < foreignKeyVector.size(); ++i)
          foreignKeys[i] = (ForeignKey) foreignKeyVector.elementAt(i);
        table.setForeignKeys(foreignKeys);
      }
    }
    catch (Exception e) {}
    // After an exception no keys are stored at all, even those built from earlier rows.
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}
  }

  /**
   * Builds the table's PrimaryKey from getPrimaryKeys rows, placing each column name at its
   * KEY_SEQ slot so the fields end up in key order rather than result-set order.
   */
  public void loadPrimaryKey(TableInfo table) {
    ResultSet rs = null;
    PrimaryKey primaryKey;
    try {
      Vector pkVector = new Vector(0);
      rs = table.getDatabaseInfo().getMetaData().getPrimaryKeys(table.getCatalog().length() > 0 ? table.getCatalog() :
          null, table.getSchema().length() > 0 ? table.getSchema() : null, table.getTableName());
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      ResultSetMetaData rsMetaData = rs.getMetaData();

      boolean foundPrimaryKey = false;
      boolean nameSet = false;
      // Created before reading, but attached to the table only when at least one row arrives.
      primaryKey = new PrimaryKey(table);
      while (rs.next()) {
        foundPrimaryKey = true;
        String pkName = "";
        // -1 marks a row without a KEY_SEQ column; setElementAt then throws and the catch below
        // drops the whole key.
        short key_seq = -1;
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
          String label = rsMetaData.getColumnName(i);
          if (label.equalsIgnoreCase("COLUMN_NAME"))
            pkName = rs.getString(i);
          else if (label.equalsIgnoreCase("PK_NAME")) {
            String primary = rs.getString(i);
            if (primary == null)
              primary = "";
            // Only the first row's PK_NAME names the key; a null name becomes the empty string.
            if (!nameSet) {
              nameSet = true;
              primaryKey.setName(primary);
            }
          }
          else if (label.equalsIgnoreCase("KEY_SEQ"))
            key_seq = rs.getShort(i);
        }
        // Rows come ordered by column name, so only grow the vector
        if (pkVector.size() < key_seq + 1)
          pkVector.setSize(key_seq + 1);
        // KEY_SEQ starts at 1, so slot 0 normally stays null. Example: rows (B, seq 1) then (A,
        // seq 2) grow the vector to size 2 and then 3, giving [null, B, A].
        pkVector.setElementAt(pkName, key_seq);
      }
      if (foundPrimaryKey) {
        // Null slots, slot 0 and any gaps, are skipped when sizing, so [null, B, A] gives two
        // fields, B then A.
        int keyCount = 0;
        for (int i = 0; i < pkVector.size(); ++i) {
          if (pkVector.elementAt(i) != null)
            ++keyCount;
        }
        ColumnInfo pkFields[] = new ColumnInfo[keyCount];
        ColumnInfo allFields[] = table.getFields();
        int count = 0;
        for (int i = 0; i < pkVector.size(); ++i) {
          if (pkVector.elementAt(i) != null) {
            // A name missing from table.getFields() leaves null in that slot.
            pkFields[count] = findColumnByName( (String) pkVector.elementAt(i), allFields);
            ++count;
          }
        }
        primaryKey.setPrimaryKeyFields(pkFields);
        table.setPrimaryKey(primaryKey);
      }
    }
    catch (Exception e) {}
    // On an exception setPrimaryKey is never called, so the table keeps no key from this call.
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}
  }

  /**
   * This method performs the actual loading of table information for a table
   * group.
   *
   * @param tableGroup the table group to load the tables for
   */
  public void loadTables(TableGroupInfo tableGroup) {
    Vector tableVector = new Vector();
    ResultSet rs = null;
    try {
      DatabaseMetaData dmd = databaseInfo.getMetaData();
      // Only the single type named by the group is requested; null catalog and schema with pattern
      // % cover every table of that type.
      String types[] = new String[1];
      types[0] = tableGroup.getJdbcTableGroup();
      rs = dmd.getTables(null, null, "%", types);
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      ResultSetMetaData rsmd = rs.getMetaData();
      while (rs.next()) {
        TableInfo newTable = new TableInfo(databaseInfo);
        tableVector.addElement(newTable);
        // Every column, including the first three that also set catalog, schema and name, is
        // recorded on the table as a label/value metadata row in column order.
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
          rsmd.getColumnName(i);
          String columnLabel = rsmd.getColumnLabel(i);
          String columnValue = rs.getString(i);
          switch (i) {
          case 1:
            newTable.setCatalog(columnValue);
            break;
          case 2:
            newTable.setSchema(columnValue);
            break;
          case 3:
            newTable.setTableName(columnValue);
            break;
          default:
            break;
          }
          newTable.addMetaDataRow(columnLabel, columnValue);
        }
      }
    }
    catch (Exception e) {
      // Tables read before the failure are still added below.
      System.out.println(e);
    }
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}
    // The group is added to the database only when it has tables, so a type with no tables is not
    // registered.
    if (tableVector.size() > 0) {
      databaseInfo.addTableGroup(tableGroup);
      for (int i = 0; i < tableVector.size(); i++)
        tableGroup.addTableInfo((TableInfo) tableVector.elementAt(i));
    }
  }

  /**
   * This method performs the actual loading of the field information.
   *
   * @param table the table whose fields are loaded
   */
  public synchronized void loadColumns(TableInfo table) {
    // The method is synchronized on this instance and checks the flag first, so concurrent callers
    // load a table's fields once; setFieldsLoaded runs at the end on every path past this check.
    if (table.isFieldsLoaded())
      return;
    Vector fieldVector = new Vector();
    DatabaseInfo dbInfo = table.getDatabaseInfo();
    ResultSet rs = null;
    try {
      DatabaseMetaData dmd = dbInfo.getMetaData();
      String catalog = table.getCatalog().length() > 0 ? table.getCatalog() : null;
      String schema = table.getSchema().length() > 0 ? table.getSchema() : null;
      String tableName = table.getTableName();
      rs = dmd.getColumns(catalog, schema, tableName, "%");
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      boolean odbcDriver = DatabaseInfo.isODBCDriver(dbInfo.getDriver());
      boolean next = rs.next();
      // When an ODBC driver returns no rows, getColumns runs again with every underscore in the
      // schema and table name escaped, so _ matches literally instead of as the single-character
      // wildcard.
      if (odbcDriver && !next) {
        rs.close();
        String newSchema = escapeSearchPattern(dmd, schema);
        String newTableName = escapeSearchPattern(dmd, tableName);
        rs = dmd.getColumns(catalog, newSchema, newTableName, "%");
        if (rs instanceof SQLAdapter)
          ( (SQLAdapter) rs).adapt(1, null);
        next = rs.next();
      }
      String src_schema = schema != null ? schema : "";
      String src_table = tableName != null ? tableName : "";
      ResultSetMetaData rsmd = rs.getMetaData();
      if (next) {
        do {
          String r_dataSchema = rs.getString(2);
          String r_dataTable = rs.getString(3);
          r_dataSchema = r_dataSchema != null ? r_dataSchema : "";
          r_dataTable = r_dataTable != null ? r_dataTable : "";
          // For ODBC drivers a row is kept only when its schema and table, with null read as
          // empty, equal the requested ones exactly; other drivers keep every row.
          if (!odbcDriver || ( (r_dataSchema.equals(src_schema)) && (r_dataTable.equals(src_table)))) {
            String columnName = "";
            String columnTypeName = "";
            int columnSqlType = 0;
            int decimalLength = 0;
            int length = 0;
            int byteLength = 0;
            int nullability = DatabaseMetaData.columnNullableUnknown;
            String defaultValue = "";

            // Values are read by the standard getColumns positions: 4 column name, 5 SQL type, 6
            // type name, 7 column size, 9 decimal digits, 11 nullability, 13 default, 16 character
            // octet length. Positions past the driver's column count keep their initial values.
            for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
              switch (i) {
              case 4:
                columnName = rs.getString(i);
                break;
              case 5:
                columnSqlType = (int) rs.getLong(i);
                break;
              case 6:
                columnTypeName = rs.getString(i);
                break;
              case 7:
                length = rs.getInt(i);
                break;
              case 9:
                decimalLength = (int) rs.getInt(i);
                break;
              case 11:
                nullability = rs.getInt(i);
                break;
              case 13:
                defaultValue = rs.getString(i);
                break;
              case 16:
                byteLength = (int) rs.getInt(i);
                break;
              case 18:
                rs.getString(i);
                break;
              default:
                break;
              }
            }
            if (odbcDriver) {
              // Map the ODBC date/time type codes to the JDBC types.
              if (columnSqlType == 11) {
                columnSqlType = Types.TIMESTAMP;
              }
              else if (columnSqlType == 9) {
                columnSqlType = Types.DATE;
              }
              else if (columnSqlType == 10) {
                columnSqlType = Types.TIME;
              }
            }
            ColumnInfo newColumn = new ColumnInfo(table);
            newColumn.setFieldName(columnName);
            newColumn.setNativeType(columnTypeName);
            newColumn.setSqlType(columnSqlType);
            newColumn.setDecimalLength(decimalLength);
            newColumn.setDefaultValue(defaultValue);
            newColumn.setNullability(nullability);
            // For CHAR and VARCHAR the larger of column size and octet length becomes the length;
            // example: size 10 with octet length 30 gives 30.
            switch (columnSqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
              if (byteLength > length) {
                length = byteLength;
              }
              break;
            default:
              break;
            }
            newColumn.setLength(length);
            fieldVector.addElement(newColumn);
          }
        }
        while (rs.next());
      }
    }
    catch (Exception ex) {
      // Columns read before the failure are still stored below.
      ex.printStackTrace();
    }
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}
    // setFields is skipped when nothing matched, leaving the table's fields as they were.
    int fieldCount = fieldVector.size();
    if (fieldCount > 0) {
      ColumnInfo fields[] = new ColumnInfo[fieldCount];
      for (int i = 0; i < fieldCount; ++i)
        fields[i] = (ColumnInfo) fieldVector.elementAt(i);
      table.setFields(fields);
    }
    table.setFieldsLoaded();
  }

  // Escapes every underscore wildcard with the driver's search string escape.
  private String escapeSearchPattern(DatabaseMetaData dmd, String schema) {
    if (schema != null) {
      try {
        String escape = dmd.getSearchStringEscape();
        // Working from the last underscore backwards keeps positions valid while the string grows,
        // because insertion at pos shifts only later text. Example with escape \: A_B_C becomes
        // A_B\_C, then A\_B\_C.
        int pos = schema.lastIndexOf('_');
        String newSchema = schema;
        while (pos != -1) {
          newSchema = newSchema.substring(0, pos) + escape + newSchema.substring(pos);
          pos = newSchema.lastIndexOf('_', pos - 1);
        }
        return newSchema;
      }
      catch (SQLException ex) {
      }
    }
    // A null input, or a driver that cannot report its escape string, returns the value unchanged.
    return schema;
  }

  /**
   * This method loads the index information for a table.
   *
   * @param table TableInfo the table to load the index information for.
   */
  public void loadIndexes(TableInfo table) {
    ResultSet rs = null;
    try {
      // unique=false requests all indexes, not only unique ones, and approximate=true lets the
      // driver answer from cached statistics.
      rs = databaseInfo.getMetaData().getIndexInfo(table.getCatalog().length() > 0 ? table.getCatalog() : null,
          table.getSchema().length() > 0 ? table.getSchema() : null, table.getTableName(), false, true);
      if (rs instanceof SQLAdapter)
        ( (SQLAdapter) rs).adapt(1, null);
      String currentIndexName = "";
      IndexInfo index = null;
      while (rs.next()) {
        rs.getString(3);
        // Column 4 is NON_UNIQUE, so uniqueness is its negation.
        boolean unique = !rs.getBoolean(4);
        String indexName = rs.getString(6);
        short type = rs.getShort(7);
        String columnName = rs.getString(9);
        String orderString = rs.getString(10);
        String filter = rs.getString(13);
        // Statistic rows describe the table itself rather than an index and are skipped.
        if (type != DatabaseMetaData.tableIndexStatistic) {
          // Rows of one index arrive together, so a new IndexInfo starts whenever the name
          // changes. Its properties are overwritten by each row, and each row adds one column,
          // ordered ascending for A, descending for D, and unknown otherwise.
          if (!indexName.equals(currentIndexName) || index == null) {
            index = new IndexInfo();
            currentIndexName = indexName;
            table.addIndex(index);
          }
          index.setFilterCondition(filter);
          index.setName(indexName);
          index.setTableInfo(table);
          index.setUnique(unique);
          int order = 0;
          if (orderString == null) {
            order = IndexedColumn.UNKNOWN_ORDER;
          }
          else if (orderString.equals("A")) {
            order = IndexedColumn.ASCENDING_ORDER;
          }
          else if (orderString.equals("D")) {
            order = IndexedColumn.DESCENDING_ORDER;
          }
          else {
            order = IndexedColumn.UNKNOWN_ORDER;
          }
          index.addColumn(columnName, order);
        }
      }
    }
    catch (Exception e) {}
    // Indexes added before a failure stay on the table, since each is attached when its first row
    // is read.
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}
  }

  /**
   * Returns a list of TableGroupInfo objects that represent all table types available in the database.
   *
   * @return An array of TableGroupInfo objects
   */
  public TableGroupInfo[] getTableTypes() {
    ResultSet rs = null;
    Vector tableTypes = new Vector();
    try {
      DatabaseMetaData dmd = databaseInfo.getMetaData();
      // When set, the driver's list is replaced by the fixed names TABLE, VIEW and SYSTEM TABLE.
      boolean odbcType = false;
      try {
        rs = dmd.getTableTypes();
        if (rs instanceof SQLAdapter)
          ( (SQLAdapter) rs).adapt(1, null);
      }
      catch (Exception e) {
        // Fall back to the standard table type names
        odbcType = true;
      }
      // rs is null when getTableTypes threw, so the loop is skipped and the fallback list applies.
      while (rs != null && rs.next()) {
        String type = rs.getString(1);
        // CLUSTERED or HEAP entries mean the reported types are not used; take the standard names instead
        if (type.equalsIgnoreCase("CLUSTERED") || type.equalsIgnoreCase("HEAP")) {
          odbcType = true;
          break;
        }
        tableTypes.addElement(type.trim());
      }
      // The fallback discards any types already collected.
      if (odbcType) {
        tableTypes.removeAllElements();
        tableTypes.addElement("TABLE");
        tableTypes.addElement("VIEW");
        tableTypes.addElement("SYSTEM TABLE");
      }
    }
    catch (Exception e) {}
    try {
      if (rs != null)
        rs.close();
    }
    catch (Exception e) {}
    // One group per type in list order; an outer failure can leave the list empty, which yields an
    // empty array rather than null.
    TableGroupInfo[] ret = new TableGroupInfo[tableTypes.size()];
    for (int i = 0; i < tableTypes.size(); i++)
      ret[i] = new TableGroupInfo( (String) tableTypes.elementAt(i), databaseInfo);
    return ret;
  }

  /**
   * Stores the database for the loaders that do not take it from their argument; nothing is
   * queried until a loader runs.
   */
  public JDBCMetaData(DatabaseInfo dbInfo) {
    databaseInfo = dbInfo;
  }
}
