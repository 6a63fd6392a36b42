/*
 * Immutable name of a table, qualified by catalog and schema, which prints as a dotted name.
 */
package com.borland.dbtools.datastoreexplorer;

public class TableDesc {
  private String catalog;
  private String schema;
  private String table;

  public String toString() {
    String ret = table;
    if (schema.length() > 0)
      ret = new StringBuffer(schema).append(".").append(ret).toString();
    if (catalog.length() > 0)
      ret = new StringBuffer(catalog).append(".").append(ret).toString();
    return ret;
  }

  public String getTable() { return table; }
  public String getSchema() { return schema; }
  public String getCatalog() { return catalog; }
  public TableDesc(String catalog, String schema, String table) {
    // A null catalog or schema becomes an empty string, which toString then omits. So (null,
    // "dbo", "t") prints "dbo.t", and ("c", null, "t") prints "c.t".
    this.catalog = (catalog == null) ? "" : catalog;
    this.schema = (schema == null) ? "" : schema;
    this.table = table;
  }
}
