/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import com.borland.dx.text.VariantFormatter;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * The definition of one column of a data set. Unset numbers are -1 (precision, scale, sort
 * precision, preferred ordinal, and the ordinal until the column joins a data set) or 0 (max
 * inline, calc type, SQL type). Calc types: 0 stored, 1 calculated, 2 aggregate, 3 looked up.
 * Visible: 1 shown, 0 not shown, -1 not set.
 */
public class Column implements Cloneable {
    private String columnName;
    private String caption;
    private int dataType;
    private int calcType;
    private String defaultString;
    private String javaClass;
    private Locale locale;
    private int maxInline;
    private int ordinal = -1;
    private int precision = -1;
    private int preferredOrdinal = -1;
    private int scale = -1;
    private int sortPrecision = -1;
    private int sqlType;
    private int visible = -1;
    private String schemaName;
    private String serverColumnName;
    private String tableName;
    private AggDescriptor agg;
    private boolean fixedPrecision;
    private boolean hidden;
    private boolean readOnly;
    private boolean required;
    private boolean rowId;
    private boolean searchable;

    public Column() {
    }

    /** A null caption shows the column name. */
    public Column(String columnName, String caption, int dataType) throws DataSetException {
        this.columnName = columnName;
        this.caption = caption;
        setDataType(dataType);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** A hash of the current name that ignores case, like String.equalsIgnoreCase. */
    public int getHash() {
        int hash = 0;
        for (int i = 0; columnName != null && i < columnName.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(columnName.charAt(i)));
        }
        return hash;
    }

    public String getCaption() {
        return caption != null ? caption : columnName;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getDataType() {
        return dataType;
    }

    /** One of the Variant type codes. */
    public void setDataType(int dataType) throws DataSetException {
        if (Variant.typeName(dataType).equals("UNKNOWN")) {
            throw new DataSetException(DataSetException.INVALID_COLUMN_TYPE, "The column " + columnName
                + " cannot have data type " + dataType + ".");
        }
        this.dataType = dataType;
    }

    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public AggDescriptor getAgg() {
        return agg;
    }

    public void setAgg(AggDescriptor agg) {
        this.agg = agg;
    }

    public String getDefault() {
        return defaultString;
    }

    /**
     * The default as text in the export format of the data type; null removes it. Date, time and
     * timestamp columns also take "now" and "today", meaning the moment the default is read.
     */
    public void setDefault(String defaultString) throws DataSetException {
        if (defaultString != null && !isClockDefault(defaultString)) {
            try {
                getExportFormatter().parse(defaultString, new Variant());
            } catch (RuntimeException e) {
                throw new DataSetException(DataSetException.INVALID_DEFAULT, "The default " + defaultString
                    + " does not suit the column " + columnName + " of type " + Variant.typeName(dataType) + ".", e);
            }
        }
        this.defaultString = defaultString;
    }

    private boolean isClockDefault(String text) {
        return dataType >= Variant.DATE && dataType <= Variant.TIMESTAMP
            && (text.equalsIgnoreCase("now") || text.equalsIgnoreCase("today"));
    }

    /** The default as a value of the column's type, or null when there is none or it no longer parses. */
    public Variant getDefaultValue() {
        if (defaultString == null) {
            return null;
        }
        Variant value = new Variant();
        try {
            if (isClockDefault(defaultString)) {
                Variant now = new Variant();
                now.setTimestamp(new Timestamp(System.currentTimeMillis()));
                if (dataType == Variant.DATE) {
                    value.setAsDate(now);
                } else if (dataType == Variant.TIME) {
                    value.setAsTime(now);
                } else {
                    value.setVariant(now);
                }
            } else {
                getExportFormatter().parse(defaultString, value);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return value;
    }

    /** Reads and writes values of this column as text. */
    public VariantFormatter getExportFormatter() {
        return new VariantFormatter(dataType);
    }

    /** The value as text in the export format; empty for null. */
    public String format(Variant value) {
        return getExportFormatter().format(value);
    }

    public String getJavaClass() {
        return javaClass;
    }

    public void setJavaClass(String javaClass) {
        this.javaClass = javaClass;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getMaxInline() {
        return maxInline;
    }

    public void setMaxInline(int maxInline) {
        this.maxInline = maxInline;
    }

    /** The position in the owning data set, -1 before the column joins one. */
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPreferredOrdinal() {
        return preferredOrdinal;
    }

    public int getSortPrecision() {
        return sortPrecision;
    }

    public int getSqlType() {
        return sqlType;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getServerColumnName() {
        return serverColumnName;
    }

    public void setServerColumnName(String serverColumnName) {
        this.serverColumnName = serverColumnName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isFixedPrecision() {
        return fixedPrecision;
    }

    public void setFixedPrecision(boolean fixedPrecision) {
        this.fixedPrecision = fixedPrecision;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRowId() {
        return rowId;
    }

    public void setRowId(boolean rowId) {
        this.rowId = rowId;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }
}
