/*
 * Holds the metadata of one table column, such as its name, types, sizes, sort capabilities,
 * default value and nullability, and links it to the owning TableInfo. Most members are plain
 * setters and getters. The name-building methods combine the field name with names read from the
 * table, and getDatabaseInfo is reached through the table too, so those calls need a non-null
 * table.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbtools.jdbcx.common.SqlColumnInfo;
import com.borland.dbtools.jdbcx.common.SqlTableInfo;
import com.borland.dbtools.jdbcx.common.SqlTree;

import java.sql.DatabaseMetaData;

public class ColumnInfo implements GetDatabase {

   String m_fieldName;
   TableInfo m_tableInfo;
   boolean m_ascendingSortable;
   boolean m_descendingSortable;
   boolean m_caseSensitiveSortable;
   int m_length;
   int m_decimalLength;
   String m_nativeType;
   int m_sqlType;
   /**
    * Until a setter replaces them, the default value is an empty string and nullability is
    * unknown.
    */
   String m_defaultValue = "";
   int m_nullability = DatabaseMetaData.columnNullableUnknown;

   public ColumnInfo(TableInfo table) {
      m_tableInfo = table;
   }

   public String toString() {
      return m_fieldName;
   }

   public String getNullabilityAsString() {

      String s = "";

      // Values are the DatabaseMetaData nullability constants; any value other than columnNullable
      // or columnNoNulls, including unknown, maps to the third resource string.
      switch (getNullability()) {
         case DatabaseMetaData.columnNullable:
            s = Res.bundle.getString(1);
            break;

         case DatabaseMetaData.columnNoNulls:
            s = Res.bundle.getString(0);
            break;

         case DatabaseMetaData.columnNullableUnknown:
         default:
            s = Res.bundle.getString(2);
            break;
      }

      return s;
   }

   public void setNullability(int nullability) {
      m_nullability = nullability;
   }

   public int getNullability() {
      return m_nullability;
   }

   public void setDefaultValue(String defaultValue) {
      m_defaultValue = defaultValue;
   }

   public String getDefaultValue() {
      return m_defaultValue;
   }

   public void setSqlType(int sqlType) {
      m_sqlType = sqlType;
   }

   public int getSqlType() {
      return m_sqlType;
   }

   public void setNativeType(String nativeType) {
      m_nativeType = nativeType;
   }

   public String getNativeType() {
      return m_nativeType;
   }

   public void setDecimalLength(int length) {
      m_decimalLength = length;
   }

   public int getDecimalLength() {
      return m_decimalLength;
   }

   public void setLength(int length) {
      m_length = length;
   }

   public int getLength() {
      return m_length;
   }

   public void setCaseSensitiveSortable(boolean sortable) {
      m_caseSensitiveSortable = sortable;
   }

   public boolean isCaseSensitiveSortable() {
      return m_caseSensitiveSortable;
   }

   public void setDescendingSortable(boolean sortable) {
      m_descendingSortable = sortable;
   }

   public boolean isDescendingSortable() {
      return m_descendingSortable;
   }

   public void setAscendingSortable(boolean sortable) {
      m_ascendingSortable = sortable;
   }

   public boolean isAscendingSortable() {
      return m_ascendingSortable;
   }

   public String getQualifiedCatalogSchemaTableAndFieldName() {

      SqlTree sqlTree = new SqlTree();

      sqlTree.setDatabase(getTableInfo().getDatabaseInfo().getDatabase());

      SqlTableInfo table = new SqlTableInfo(getTableInfo().getTableName(),
         getTableInfo().getSchema(), getTableInfo().getCatalog(), null);

      // The tree is given the table's database and just this one column, so the SQL it generates
      // holds this column's expression between select and from.
      sqlTree.addColumn(new SqlColumnInfo(getFieldName(), null, table, false), -1);

      // Take the column expression between "select " and " from " of the generated SQL.
      String sql = sqlTree.generateSql();
      int pos = sql.toLowerCase().indexOf(" from ");
      String select = "select ";

      // Example: for "select X from Y" the " from " match is at index 8, which is greater than 7,
      // the length of "select ", so substring(7, 8) returns "X"; if " from " is missing (index -1)
      // or too early, the name is built from the table's qualified name and the quoted field name
      // instead.
      if (sql.length() > select.length() && pos > select.length()) {
         return sql.substring(select.length(), pos);
      }
      else {
         return getTableInfo().getQualifiedCatalogSchemaTableName() + "." +
            getTableInfo().quoteIdentifierIfNeedBe(getFieldName());
      }
   }

   public String getCatalogSchemaTableAndFieldName() {
      // Unlike the qualified form, the field name is appended here without any quoting.
      return getTableInfo().getCatalogSchemaTableName() +
         "." + getFieldName();
   }

   public String getTableAndFieldName() {
      return getTableInfo().getTableName() + '.' + getFieldName();
   }

   public void setFieldName(String fieldName) {
      m_fieldName = fieldName;
   }

   public String getFieldName() {
      return m_fieldName;
   }

   public TableInfo getTableInfo() {
      return m_tableInfo;
   }

   public DatabaseInfo getDatabaseInfo() {
      return m_tableInfo.getDatabaseInfo();
   }
}
