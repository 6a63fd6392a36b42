/*
 * Base JDBC DatabaseMetaData for the DataStore driver. It answers fixed capability, limit and
 * naming questions with constants, leaves table, column, key, type and version lookups abstract
 * for a subclass, and throws for catalogs, schemas, procedures, privileges and foreign keys. Its
 * only state is the owning BConnection, whose readOnly flag decides the transaction answers.
 * LConnection.getMetaData builds an LDatabaseMetaData over itself to supply the abstract lookups.
 * Database major and minor versions are parsed from the subclass's product version string.
 */
package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class BDatabaseMetaData implements DatabaseMetaData {
  /**
   * Owning connection, set once by the constructor; getConnection returns it and the transaction
   * answers read its readOnly flag.
   */
  private BConnection connection;

  public Connection getConnection() {
    return this.connection;
  }

  /**
   * Lookups that are not offered here throw the unchecked UnsupportedOperationException, while the
   * JDBC 4 lookups further down throw what BConnection.unsupported() builds.
   */
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) {
    throw new UnsupportedOperationException();
  }

  /**
   * Reports no batch execution, so JDBC tools send statements one at a time.
   */
  public boolean supportsBatchUpdates() {
    return false;
  }

  /**
   * For every result set type, changes made after a result set was opened are neither detected nor
   * visible, whether this connection or another made them.
   */
  public boolean insertsAreDetected(int type) {
    return false;
  }

  public boolean deletesAreDetected(int type) {
    return false;
  }

  public boolean updatesAreDetected(int type) {
    return false;
  }

  public boolean othersInsertsAreVisible(int type) {
    return false;
  }

  public boolean othersDeletesAreVisible(int type) {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) {
    return false;
  }

  public boolean ownInsertsAreVisible(int type) {
    return false;
  }

  public boolean ownDeletesAreVisible(int type) {
    return false;
  }

  public boolean ownUpdatesAreVisible(int type) {
    return false;
  }

  /**
   * Only the JDBC pair TYPE_FORWARD_ONLY (1003) with CONCUR_READ_ONLY (1007) is accepted; for
   * example (1004, 1007) or (1003, 1008) returns false.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) {
    return type == 1003 && concurrency == 1007;
  }

  /**
   * Only forward-only result sets (1003) are offered, matching the single concurrency pair above.
   */
  public boolean supportsResultSetType(int type) {
    return type == 1003;
  }

  /**
   * Index, type, key, column and table lookups are abstract and must be supplied by the concrete
   * subclass.
   */
  public abstract ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException;

  public abstract ResultSet getTypeInfo() throws SQLException;

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException;

  public ResultSet getVersionColumns(String catalog, String schema, String table) {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException;

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException;

  public abstract ResultSet getTableTypes() throws SQLException;

  /**
   * Declared with throws SQLException, but like the other catalog answers here it throws
   * UnsupportedOperationException.
   */
  public ResultSet getCatalogs() throws SQLException {
    throw new UnsupportedOperationException();
  }

  public ResultSet getSchemas() {
    throw new UnsupportedOperationException();
  }

  public abstract ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException;

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) {
    throw new UnsupportedOperationException();
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) {
    throw new UnsupportedOperationException();
  }

  public boolean dataDefinitionIgnoredInTransactions() {
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() {
    return false;
  }

  public boolean supportsDataManipulationTransactionsOnly() {
    return false;
  }

  /**
   * Transaction answers follow the connection's readOnly flag, so a connection opened read-only
   * reports no transactions at all.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions() {
    return !this.connection.readOnly;
  }

  /**
   * Only Connection.TRANSACTION_SERIALIZABLE (8) is supported, and only on a writable connection;
   * level 2 returns false, and so does level 8 on a read-only connection.
   */
  public boolean supportsTransactionIsolationLevel(int level) {
    return this.connection.readOnly?false:level == 8;
  }

  public boolean supportsTransactions() {
    return !this.connection.readOnly;
  }

  /**
   * Serializable (8), the one level supportsTransactionIsolationLevel accepts.
   */
  public int getDefaultTransactionIsolation() {
    return 8;
  }

  /**
   * Size and count limits here are reported as Integer.MAX_VALUE rather than as a specific bound.
   */
  public int getMaxUserNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxTablesInSelect() {
    return Integer.MAX_VALUE;
  }

  public int getMaxTableNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxStatements() {
    return Integer.MAX_VALUE;
  }

  public int getMaxStatementLength() {
    return Integer.MAX_VALUE;
  }

  public boolean doesMaxRowSizeIncludeBlobs() {
    return false;
  }

  /**
   * Row size is abstract; doesMaxRowSizeIncludeBlobs above says the figure leaves out blob data.
   */
  public abstract int getMaxRowSize() throws SQLException;

  /**
   * Name-length limits for catalogs, procedures, schemas and cursors throw instead of returning a
   * number.
   */
  public int getMaxCatalogNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxProcedureNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxSchemaNameLength() {
    throw new UnsupportedOperationException();
  }

  public int getMaxIndexLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxCursorNameLength() {
    throw new UnsupportedOperationException();
  }

  /**
   * A fixed ceiling of 25 connections is reported; nothing in this class enforces it.
   */
  public int getMaxConnections() {
    return 25;
  }

  public int getMaxColumnsInTable() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInSelect() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInOrderBy() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInIndex() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnsInGroupBy() {
    return Integer.MAX_VALUE;
  }

  public int getMaxColumnNameLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxCharLiteralLength() {
    return Integer.MAX_VALUE;
  }

  public int getMaxBinaryLiteralLength() {
    return Integer.MAX_VALUE;
  }

  /**
   * Statements stay open across commit and rollback, and cursors across rollback, but cursors
   * close at commit, which getResultSetHoldability also reports.
   */
  public boolean supportsOpenStatementsAcrossRollback() {
    return true;
  }

  public boolean supportsOpenStatementsAcrossCommit() {
    return true;
  }

  public boolean supportsOpenCursorsAcrossRollback() {
    return true;
  }

  public boolean supportsOpenCursorsAcrossCommit() {
    return false;
  }

  /**
   * Unions, subqueries, stored procedures and SELECT FOR UPDATE are all reported as unavailable.
   */
  public boolean supportsUnionAll() {
    return false;
  }

  public boolean supportsUnion() {
    return false;
  }

  public boolean supportsCorrelatedSubqueries() {
    return false;
  }

  public boolean supportsSubqueriesInQuantifieds() {
    return false;
  }

  public boolean supportsSubqueriesInIns() {
    return false;
  }

  public boolean supportsSubqueriesInExists() {
    return false;
  }

  public boolean supportsSubqueriesInComparisons() {
    return false;
  }

  public boolean supportsStoredProcedures() {
    return false;
  }

  public boolean supportsSelectForUpdate() {
    return false;
  }

  /**
   * Positioned UPDATE and DELETE are reported as available even though SELECT FOR UPDATE is not.
   */
  public boolean supportsPositionedUpdate() {
    return true;
  }

  public boolean supportsPositionedDelete() {
    return true;
  }

  /**
   * Catalog and schema qualifiers are reported as unsupported in every kind of statement, in line
   * with getCatalogs and getSchemas throwing.
   */
  public boolean supportsCatalogsInPrivilegeDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() {
    return false;
  }

  public boolean supportsCatalogsInProcedureCalls() {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() {
    return false;
  }

  public boolean supportsSchemasInIndexDefinitions() {
    return false;
  }

  public boolean supportsSchemasInTableDefinitions() {
    return false;
  }

  public boolean supportsSchemasInProcedureCalls() {
    return false;
  }

  public boolean supportsSchemasInDataManipulation() {
    return false;
  }

  public String getCatalogSeparator() {
    throw new UnsupportedOperationException();
  }

  public boolean isCatalogAtStart() {
    throw new UnsupportedOperationException();
  }

  public String getCatalogTerm() {
    throw new UnsupportedOperationException();
  }

  public String getProcedureTerm() {
    throw new UnsupportedOperationException();
  }

  public String getSchemaTerm() {
    throw new UnsupportedOperationException();
  }

  /**
   * No outer joins of any kind, including the limited form.
   */
  public boolean supportsLimitedOuterJoins() {
    return false;
  }

  public boolean supportsFullOuterJoins() {
    return false;
  }

  public boolean supportsOuterJoins() {
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() {
    return false;
  }

  /**
   * Grammar level is reported as ANSI-92 entry level and the ODBC minimum grammar only.
   */
  public boolean supportsANSI92FullSQL() {
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() {
    return true;
  }

  public boolean supportsExtendedSQLGrammar() {
    return false;
  }

  public boolean supportsCoreSQLGrammar() {
    return false;
  }

  public boolean supportsMinimumSQLGrammar() {
    return true;
  }

  public boolean supportsNonNullableColumns() {
    return false;
  }

  public boolean supportsMultipleTransactions() {
    return true;
  }

  public boolean supportsMultipleResultSets() {
    return false;
  }

  public boolean supportsLikeEscapeClause() {
    return true;
  }

  public boolean supportsGroupByBeyondSelect() {
    return false;
  }

  public boolean supportsGroupByUnrelated() {
    return false;
  }

  public boolean supportsGroupBy() {
    return true;
  }

  public boolean supportsOrderByUnrelated() {
    return true;
  }

  public boolean supportsExpressionsInOrderBy() {
    return true;
  }

  public boolean supportsDifferentTableCorrelationNames() {
    return false;
  }

  public boolean supportsTableCorrelationNames() {
    return true;
  }

  /**
   * No CONVERT function for any pair of types.
   */
  public boolean supportsConvert(int fromType, int toType) {
    return false;
  }

  public boolean supportsConvert() {
    return false;
  }

  /**
   * Adding NULL to a non-null value yields NULL.
   */
  public boolean nullPlusNonNullIsNull() {
    return true;
  }

  public boolean supportsColumnAliasing() {
    return true;
  }

  public boolean supportsAlterTableWithDropColumn() {
    return true;
  }

  public boolean supportsAlterTableWithAddColumn() {
    return true;
  }

  public boolean allTablesAreSelectable() {
    return true;
  }

  public abstract String getExtraNameCharacters() throws SQLException;

  public abstract String getSearchStringEscape() throws SQLException;

  public abstract String getTimeDateFunctions() throws SQLException;

  public abstract String getSystemFunctions() throws SQLException;

  public abstract String getStringFunctions() throws SQLException;

  public abstract String getNumericFunctions() throws SQLException;

  public abstract String getSQLKeywords() throws SQLException;

  /**
   * Quoted identifiers use a double quote and are reported as case-sensitive, while unquoted
   * identifiers are reported as stored in upper case.
   */
  public String getIdentifierQuoteString() {
    return "\"";
  }

  public boolean storesMixedCaseQuotedIdentifiers() {
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() {
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() {
    return false;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() {
    return true;
  }

  public boolean storesMixedCaseIdentifiers() {
    return false;
  }

  public boolean storesLowerCaseIdentifiers() {
    return false;
  }

  public boolean storesUpperCaseIdentifiers() {
    return true;
  }

  public boolean supportsMixedCaseIdentifiers() {
    return false;
  }

  public boolean usesLocalFilePerTable() {
    return false;
  }

  /**
   * The store is a local file and usesLocalFilePerTable is false, so all tables share that one
   * file.
   */
  public boolean usesLocalFiles() {
    return true;
  }

  /**
   * Minor 0 and major 3 match the "3.0" string from getDriverVersion.
   */
  public int getDriverMinorVersion() {
    return 0;
  }

  public int getDriverMajorVersion() {
    return 3;
  }

  public String getDriverVersion() {
    return "3.0";
  }

  public String getDriverName() {
    return "DataStore Driver";
  }

  /**
   * Abstract; versionPart parses this string, so its format decides what getDatabaseMajorVersion
   * and getDatabaseMinorVersion return.
   */
  public abstract String getDatabaseProductVersion() throws SQLException;

  public String getDatabaseProductName() {
    return "DataStore";
  }

  /**
   * Nulls sort high, coming last in ascending order and first in descending, rather than always at
   * the start or the end.
   */
  public boolean nullsAreSortedAtEnd() {
    return false;
  }

  public boolean nullsAreSortedAtStart() {
    return false;
  }

  public boolean nullsAreSortedLow() {
    return false;
  }

  public boolean nullsAreSortedHigh() {
    return true;
  }

  public abstract boolean isReadOnly() throws SQLException;

  public abstract String getUserName() throws SQLException;

  public abstract String getURL() throws SQLException;

  /**
   * Package-private, so only classes in this package, such as LConnection, create metadata
   * objects.
   */
  BDatabaseMetaData(BConnection connection) {
    this.connection = connection;
  }

  public boolean allProceduresAreCallable() { return false; }

  // JDBC 3 and 4 answers: none of these features are supported.
  public boolean supportsSavepoints() { return false; }
  public boolean supportsNamedParameters() { return false; }
  public boolean supportsMultipleOpenResults() { return false; }
  public boolean supportsGetGeneratedKeys() { return false; }
  public boolean generatedKeyAlwaysReturned() { return false; }
  public boolean supportsStatementPooling() { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
  public boolean autoCommitFailureClosesAllResultSets() { return false; }
  public boolean locatorsUpdateCopy() { return false; }
  /**
   * Row ids are reported as unsupported through the JDBC enum value rather than through an
   * exception.
   */
  public java.sql.RowIdLifetime getRowIdLifetime() { return java.sql.RowIdLifetime.ROWID_UNSUPPORTED; }
  /**
   * These JDBC 4 lookups throw the exception that BConnection.unsupported() builds.
   */
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw BConnection.unsupported(); }
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw BConnection.unsupported(); }

  /** Result sets are closed at commit (supportsOpenCursorsAcrossCommit). */
  public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  /**
   * Reports JDBC 4.2 to callers that check the level.
   */
  public int getJDBCMajorVersion() { return 4; }
  public int getJDBCMinorVersion() { return 2; }
  /** The SQL states of SqlState are X/Open ones. */
  public int getSQLStateType() { return sqlStateXOpen; }

  /** Parts of the product version "major.minor.build". */
  public int getDatabaseMajorVersion() throws SQLException { return versionPart(0); }
  public int getDatabaseMinorVersion() throws SQLException { return versionPart(1); }

  /**
   * Splits the product version on dots and parses the requested part: "7.1.4" gives 7 for part 0
   * and 1 for part 1, while "7" has no part 1. A missing part, a non-numeric part or a null
   * version raises a RuntimeException and yields 0, but an SQLException from
   * getDatabaseProductVersion still propagates.
   */
  private int versionPart(int part) throws SQLException {
    try {
      // The dot is escaped because split takes a regular expression; an unescaped "." would match
      // every character and leave an empty array, so every part would read as 0.
      return Integer.parseInt(getDatabaseProductVersion().split("\\.")[part]);
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /**
   * Delegates to BConnection.unwrap with this object as the target.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { return BConnection.unwrap(iface, this); }
  /**
   * True only when this metadata object is itself an instance of iface; no wrapped object is
   * checked.
   */
  public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
