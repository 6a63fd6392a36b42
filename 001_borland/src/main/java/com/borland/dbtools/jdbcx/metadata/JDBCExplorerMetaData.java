package com.borland.dbtools.jdbcx.metadata;

/**
 * Reads a database's metadata into the info objects. Each loader adds what it read to the
 * object passed in (or to the database) and swallows errors.
 */
public interface JDBCExplorerMetaData {

  /**
   * One group per table type of the database, still empty.
   */
  public TableGroupInfo[] getTableTypes();

  /**
   * Adds the group to the database only if it holds at least one table.
   */
  public void loadTables(TableGroupInfo tableGroup);

  public void loadProcedures();

  /**
   * Ends with procedure.setLoaded().
   */
  public void loadProcedureParameters(ProcedureInfo procedure);

  /**
   * Ends with table.setFieldsLoaded(); the other table loaders look fields up and so come after.
   */
  public void loadColumns(TableInfo table);

  public void loadIndexes(TableInfo table);

  public void loadPrimaryKey(TableInfo table);

  public void loadForeignKeys(TableInfo table);
}
