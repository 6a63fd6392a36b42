/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.dataset): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.dataset;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A StorageDataSet filled by the SQL query of its QueryDescriptor. open() runs the query (when
 * the descriptor says to run it on open) and loads all its rows, its columns made from the
 * result's metadata; but a data set whose Store already holds its table just opens the stored
 * rows. executeQuery() runs the query again in any case.
 *
 * With metadata updates on (setMetaDataUpdate, any bit; the default) the rows of a query on one
 * table can be saved back to it (saveChanges): the data set gets the table's name, its columns
 * their server names, and the primary key columns (or else the driver's best row identifier) are
 * marked as row ids. With 0 the data set is not resolvable.
 */
public class QueryDataSet extends StorageDataSet {
    private static final String NAME = "(?:\"[^\"]*\"|`[^`]*`|\\[[^\\]]*\\]|[\\w$#@]+)";
    /** SELECT ... FROM one table [alias], then the end or WHERE, GROUP, ORDER, HAVING, FOR, LIMIT... */
    private static final Pattern ONE_TABLE = Pattern.compile("^\\s*select\\s.*?\\sfrom\\s+(" + NAME + "(?:\\s*\\.\\s*"
        + NAME + ")*)(?:\\s+(?:as\\s+)?[\\w$#@]+)?\\s*(?:$|;|(?:where|group|order|having|for|limit|offset|fetch)\\b)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern NAME_PART = Pattern.compile(NAME);

    private QueryDescriptor query;

    /** Closes the data set; the next open runs the new query. */
    public void setQuery(QueryDescriptor query) throws DataSetException {
        close();
        this.query = query;
    }

    public boolean open() throws DataSetException {
        if (isOpen() || query == null || !query.isExecuteOnOpen() || isStored()) {
            return super.open();
        }
        load();
        return true;
    }

    /** Runs the query and loads its rows in place of the rows the data set had (stored ones too). */
    public void executeQuery() throws DataSetException {
        close();
        if (isStored()) {
            empty();
        }
        load();
    }

    private boolean isStored() throws DataSetException {
        return getStore() != null && getStoreName() != null && getStore().getStoreInternals().exists(this);
    }

    private void load() throws DataSetException {
        if (query == null || query.getDatabase() == null) {
            throw new DataSetException(Database.NO_URL, "The QueryDataSet has no query or no Database.");
        }
        Connection connection = query.getDatabase().jdbcConnection();
        try {
            String sql = query.getQueryString();
            ReadWriteRow parameters = query.getParameterRow();
            Statement statement = parameters == null ? connection.createStatement() : connection.prepareStatement(sql);
            try {
                ResultSet result;
                if (parameters == null) {
                    result = statement.executeQuery(sql);
                } else {
                    Variant value = new Variant();
                    for (int i = 0; i < parameters.getColumnCount(); i++) {
                        parameters.getVariant(i, value);
                        bind((PreparedStatement) statement, i + 1, value, parameters.getColumn(i).getSqlType());
                    }
                    result = ((PreparedStatement) statement).executeQuery();
                }
                ResultSetMetaData metaData = result.getMetaData();
                Column[] columns = columnsOf(connection, metaData);
                setColumns(columns);
                super.open();
                Variant[] row = new Variant[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = new Variant();
                }
                while (result.next()) {
                    for (int i = 0; i < row.length; i++) {
                        read(result, i + 1, columns[i].getDataType(), row[i]);
                    }
                    addLoadedRow(row);
                }
                loadFinished();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw Database.error(e);
        }
    }

    /** The columns of the result; with metadata updates also the table, server names and row ids. */
    private Column[] columnsOf(Connection connection, ResultSetMetaData metaData) throws SQLException,
            DataSetException {
        Column[] columns = new Column[metaData.getColumnCount()];
        String table = null;
        String schema = null;
        boolean oneTable = true;
        boolean parsed = false;
        for (int i = 0; i < columns.length; i++) {
            String name = metaData.getColumnLabel(i + 1);
            for (int j = 0; j < i; j++) {
                if (MatrixData.identifierEquals(name, columns[j].getColumnName())) {
                    name = name + "_" + (i + 1);
                }
            }
            int sqlType = metaData.getColumnType(i + 1);
            columns[i] = new Column(name, null, dataType(sqlType, metaData.isSigned(i + 1)));
            columns[i].setSqlType(sqlType);
            int dataType = columns[i].getDataType();
            if ((dataType == Variant.STRING || dataType == Variant.BIGDECIMAL) && metaData.getPrecision(i + 1) > 0) {
                columns[i].setPrecision(metaData.getPrecision(i + 1));
            }
            if (dataType == Variant.BIGDECIMAL) {
                columns[i].setScale(metaData.getScale(i + 1));
            }
            String from = metaData.getTableName(i + 1);
            if (from != null && from.length() > 0) {
                if (table == null) {
                    table = from;
                    schema = metaData.getSchemaName(i + 1);
                } else if (!from.equals(table)) {
                    oneTable = false;
                }
            }
        }
        DatabaseMetaData database = connection.getMetaData();
        if (getMetaDataUpdate() == 0 || !oneTable) {
            table = null;
        } else if (table == null) {
            parsed = true;
            String[] name = parseTable(database, query.getQueryString());
            schema = name == null ? null : name[0];
            table = name == null ? null : name[1];
        }
        schema = schema == null || schema.length() == 0 ? null : schema;
        if (table != null) {
            for (int i = 0; i < columns.length; i++) {
                if (parsed || table.equals(metaData.getTableName(i + 1))) {
                    columns[i].setTableName(table);
                    columns[i].setSchemaName(schema);
                    columns[i].setServerColumnName(metaData.getColumnName(i + 1));
                }
            }
            markRowIds(database, columns, schema, table);
        }
        setTableName(table);
        setSchemaName(schema);
        setResolvable(table != null);
        return columns;
    }

    /** Schema (or null) and table of a query on one table, in the case the database stores names. */
    private static String[] parseTable(DatabaseMetaData database, String sql) throws SQLException {
        Matcher matcher = ONE_TABLE.matcher(sql);
        if (!matcher.find()) {
            return null;
        }
        ArrayList parts = new ArrayList();
        Matcher part = NAME_PART.matcher(matcher.group(1));
        while (part.find()) {
            String name = part.group();
            char first = name.charAt(0);
            if (first == '"' || first == '`' || first == '[') {
                name = name.substring(1, name.length() - 1);
            } else if (database.storesUpperCaseIdentifiers()) {
                name = name.toUpperCase();
            } else if (database.storesLowerCaseIdentifiers()) {
                name = name.toLowerCase();
            }
            parts.add(name);
        }
        int n = parts.size();
        return new String[] {n > 1 ? (String) parts.get(n - 2) : null, (String) parts.get(n - 1)};
    }

    /** Marks the primary key columns as row ids, or else those of the best row identifier. */
    private static void markRowIds(DatabaseMetaData database, Column[] columns, String schema, String table) {
        for (int attempt = 0; attempt < 2; attempt++) {
            ArrayList keys = new ArrayList();
            try {
                ResultSet result = attempt == 0 ? database.getPrimaryKeys(null, schema, table)
                    : database.getBestRowIdentifier(null, schema, table, DatabaseMetaData.bestRowSession, true);
                try {
                    while (result.next()) {
                        Column key = null;
                        String name = result.getString(attempt == 0 ? 4 : 2);
                        for (int i = 0; i < columns.length; i++) {
                            if (name.equals(columns[i].getServerColumnName())) {
                                key = columns[i];
                            }
                        }
                        if (key == null) {
                            keys.clear();
                            break;
                        }
                        keys.add(key);
                    }
                } finally {
                    result.close();
                }
            } catch (SQLException e) {
                // A driver without this metadata gives no keys here.
                keys.clear();
            }
            if (keys.size() > 0) {
                for (int i = 0; i < keys.size(); i++) {
                    ((Column) keys.get(i)).setRowId(true);
                }
                return;
            }
        }
    }

    /** The data type of a JDBC type (java.sql.Types); unknown types read as strings. */
    private static int dataType(int sqlType, boolean signed) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Variant.BOOLEAN;
            case Types.TINYINT:
                return signed ? Variant.BYTE : Variant.SHORT;
            case Types.SMALLINT:
                return signed ? Variant.SHORT : Variant.INT;
            case Types.INTEGER:
                return signed ? Variant.INT : Variant.LONG;
            case Types.BIGINT:
                return signed ? Variant.LONG : Variant.BIGDECIMAL;
            case Types.REAL:
                return Variant.FLOAT;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Variant.DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Variant.BIGDECIMAL;
            case Types.DATE:
                return Variant.DATE;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return Variant.TIME;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Variant.TIMESTAMP;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Variant.INPUTSTREAM;
            case Types.JAVA_OBJECT:
                return Variant.OBJECT;
            default:
                return Variant.STRING;
        }
    }

    private static void read(ResultSet result, int index, int dataType, Variant value) throws SQLException {
        switch (dataType) {
            case Variant.BOOLEAN:
                value.setBoolean(result.getBoolean(index));
                break;
            case Variant.BYTE:
                value.setByte(result.getByte(index));
                break;
            case Variant.SHORT:
                value.setShort(result.getShort(index));
                break;
            case Variant.INT:
                value.setInt(result.getInt(index));
                break;
            case Variant.LONG:
                value.setLong(result.getLong(index));
                break;
            case Variant.FLOAT:
                value.setFloat(result.getFloat(index));
                break;
            case Variant.DOUBLE:
                value.setDouble(result.getDouble(index));
                break;
            case Variant.BIGDECIMAL:
                value.setBigDecimal(result.getBigDecimal(index));
                break;
            case Variant.DATE:
                value.setDate(result.getDate(index));
                break;
            case Variant.TIME:
                value.setTime(result.getTime(index));
                break;
            case Variant.TIMESTAMP:
                value.setTimestamp(result.getTimestamp(index));
                break;
            case Variant.INPUTSTREAM:
                byte[] bytes = result.getBytes(index);
                value.setInputStream(bytes == null ? null : new ByteArrayInputStream(bytes));
                break;
            case Variant.OBJECT:
                value.setObject(result.getObject(index));
                break;
            default:
                value.setString(result.getString(index));
        }
        if (result.wasNull()) {
            value.setAssignedNull();
        }
    }

    private static void bind(PreparedStatement statement, int index, Variant value, int sqlType)
            throws SQLException, DataSetException {
        if (value.isNull()) {
            statement.setNull(index, sqlType);
        } else if (value.getType() == Variant.INPUTSTREAM) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = value.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                DataSetException.IOException(e);
            }
            statement.setBytes(index, bytes.toByteArray());
        } else if (value.getType() == Variant.BYTE_ARRAY) {
            statement.setBytes(index, Arrays.copyOf(value.getByteArray(), value.getArrayLength()));
        } else {
            statement.setObject(index, value.getObject());
        }
    }

    // Saving changes.

    /**
     * Saves the deleted, updated and inserted rows (in this order) to the data set's table with
     * DELETE, UPDATE and INSERT statements that take the values as parameters. Rows are found by
     * their row id columns, or by all columns but streams and objects when there are none, with
     * the values they had when loaded; UPDATE sets only the changed columns (a stream value
     * always counts as changed) and INSERT the non-null ones. A row that is not found any more
     * stops the save. With the Database's useTransactions all rows are saved in one transaction,
     * and after a failure none is; otherwise each row is saved on its own. The saved rows lose
     * their pending status.
     */
    public void saveChanges() throws DataSetException {
        post();
        if (!isOpen()) {
            super.open();
        }
        String table = getTableName();
        if (!isResolvable() || table == null || query == null || query.getDatabase() == null) {
            throw new DataSetException(Database.NOT_RESOLVABLE, "The changes of this data set cannot be saved: it "
                + "has no Database or its rows come from no single table.");
        }
        Database database = query.getDatabase();
        Connection connection = database.jdbcConnection();
        ArrayList done = new ArrayList();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String quote = metaData.getIdentifierQuoteString();
            quote = quote == null ? "" : quote.trim();
            Column[] columns = getColumns();
            ArrayList server = new ArrayList();
            ArrayList keys = new ArrayList();
            String schema = getSchemaName();
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].getServerColumnName() != null) {
                    server.add(columns[i]);
                    if (columns[i].isRowId()) {
                        keys.add(columns[i]);
                    }
                    schema = schema != null ? schema : columns[i].getSchemaName();
                }
            }
            boolean noKey = keys.isEmpty();
            for (int i = 0; noKey && i < server.size(); i++) {
                int dataType = ((Column) server.get(i)).getDataType();
                if (dataType != Variant.INPUTSTREAM && dataType != Variant.OBJECT && dataType != Variant.BYTE_ARRAY) {
                    keys.add(server.get(i));
                }
            }
            String target = (schema != null ? quote(schema, quote) + "." : "") + quote(table, quote);
            boolean autoCommit = connection.getAutoCommit();
            if (database.useTransactions && autoCommit) {
                connection.setAutoCommit(false);
            }
            try {
                for (int kind = 1; kind <= 4; kind *= 2) {
                    saveRows(connection, kind, target, quote, server, keys, done);
                }
                if (database.useTransactions) {
                    connection.commit();
                }
            } catch (DataSetException e) {
                if (database.useTransactions) {
                    connection.rollback();
                    done.clear();
                }
                throw e;
            } catch (SQLException e) {
                if (database.useTransactions) {
                    connection.rollback();
                    done.clear();
                }
                throw e;
            } finally {
                if (database.useTransactions && autoCommit) {
                    connection.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw Database.error(e);
        } finally {
            for (int i = 0; i < done.size(); i++) {
                Object[] row = (Object[]) done.get(i);
                long internalRow = ((Long) row[1]).longValue();
                ((MatrixData) row[0]).setResolved(internalRow, true);
                ((MatrixData) row[0]).setStatus(internalRow, ((Integer) row[2]).intValue());
            }
            if (!done.isEmpty()) {
                MatrixData.processDataChanged(this);
            }
        }
    }

    private static String quote(String name, String quote) {
        return quote.length() == 0 ? name : quote + name.replace(quote, quote + quote) + quote;
    }

    /** Saves the rows of one kind (1 deleted, 2 updated, 4 inserted) and lists them in done. */
    private void saveRows(Connection connection, int kind, String target, String quote, ArrayList server,
            ArrayList keys, ArrayList done) throws SQLException, DataSetException {
        DataSetView view = new DataSetView();
        if (kind == 1) {
            getDeletedRows(view);
        } else if (kind == 2) {
            getUpdatedRows(view);
        } else {
            getInsertedRows(view);
        }
        try {
            int count = getColumnCount();
            Variant[] current = new Variant[count];
            Variant[] original = new Variant[count];
            for (int i = 0; i < count; i++) {
                current[i] = new Variant();
                original[i] = new Variant();
            }
            for (view.first(); view.inBounds(); view.next()) {
                long internalRow = view.getInternalRow();
                MatrixData rows = MatrixData.getData(view.getStorageDataSet());
                for (int i = 0; i < count; i++) {
                    view.getVariant(i, current[i]);
                    original[i].setVariant(current[i]);
                }
                if (kind == 2 || view.getStorageDataSet() == this) {
                    rows.getOriginalRow(internalRow, original);
                }
                ArrayList set = new ArrayList();
                for (int i = 0; kind != 1 && i < server.size(); i++) {
                    int ordinal = ((Column) server.get(i)).getOrdinal();
                    if (kind == 2 ? !current[ordinal].equals(original[ordinal]) : !current[ordinal].isNull()) {
                        set.add(server.get(i));
                    }
                }
                if (kind == 4 && set.isEmpty()) {
                    set.addAll(server);
                }
                StringBuffer sql = new StringBuffer(kind == 1 ? "DELETE FROM " : kind == 2 ? "UPDATE "
                    : "INSERT INTO ");
                sql.append(target).append(kind == 2 ? " SET " : kind == 4 ? " (" : "");
                for (int i = 0; i < set.size(); i++) {
                    sql.append(i > 0 ? ", " : "").append(quote(((Column) set.get(i)).getServerColumnName(), quote));
                    sql.append(kind == 2 ? " = ?" : "");
                }
                if (kind == 4) {
                    sql.append(") VALUES (");
                    for (int i = 0; i < set.size(); i++) {
                        sql.append(i > 0 ? ", ?" : "?");
                    }
                    sql.append(")");
                } else {
                    for (int i = 0; i < keys.size(); i++) {
                        Column key = (Column) keys.get(i);
                        sql.append(i > 0 ? " AND " : " WHERE ").append(quote(key.getServerColumnName(), quote));
                        sql.append(original[key.getOrdinal()].isNull() ? " IS NULL" : " = ?");
                    }
                }
                if (kind != 2 || !set.isEmpty()) {
                    PreparedStatement statement = connection.prepareStatement(sql.toString());
                    try {
                        int index = 1;
                        for (int i = 0; i < set.size(); i++) {
                            Column column = (Column) set.get(i);
                            bind(statement, index++, current[column.getOrdinal()], column.getSqlType());
                        }
                        for (int i = 0; kind != 4 && i < keys.size(); i++) {
                            Column key = (Column) keys.get(i);
                            if (!original[key.getOrdinal()].isNull()) {
                                bind(statement, index++, original[key.getOrdinal()], key.getSqlType());
                            }
                        }
                        if (statement.executeUpdate() == 0) {
                            throw new DataSetException(Database.ROW_CHANGED, "The row to save is not in " + target
                                + " as it was read any more: " + sql);
                        }
                    } finally {
                        statement.close();
                    }
                }
                done.add(new Object[] {rows, Long.valueOf(internalRow), Integer.valueOf(kind == 1 ? 17 : 8)});
            }
        } finally {
            view.close();
        }
    }
}
