/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A delimited text file that a TableDataSet loads (TableDataSet.setDataFile). One line is one
 * row. The file's schema is "base.schema", base being the file name without the part from its
 * last '.' (the whole name when there is no '.' after the first character). Schema lines, blank
 * lines and lines starting with # left out:
 * <pre>
 *   delimiter=,          the field separator: one character, or "tab" (default ,)
 *   quote="              the quote around fields: one character, or nothing for none (default ")
 *   skip=1               lines to skip at the start of the file, such as a heading (default 0)
 *   NAME TYPE [PRECISION [SCALE]]
 * </pre>
 * One NAME TYPE line per field, in the order of the fields; TYPE is a data type name as
 * Variant.typeName gives it (STRING, INT, BIGDECIMAL, DATE, TIMESTAMP...). Fields are read in
 * the export format of their column (Column.getExportFormatter: dates yyyy-mm-dd, times
 * hh:mm:ss, booleans true/false); an empty field is null. Inside quotes a doubled quote stands
 * for one. Fields missing at the end of a line are null; empty lines are skipped. Without a
 * schema file the fields are the data set's columns in order, with the default options.
 */
public class TextDataFile {
    private String fileName;
    private char delimiter;
    private char quote;
    private int skip;
    private ArrayList schemaColumns;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String schemaFileName() {
        int dot = fileName.lastIndexOf('.');
        return (dot > 0 ? fileName.substring(0, dot) : fileName) + ".schema";
    }

    private static DataSetException error(String file, int line, String problem) {
        return new DataSetException(DataSetException.INVALID_FILE, file + ", line " + line + ": " + problem);
    }

    /** Reads the options and columns of the schema file; false when there is none. */
    private boolean readSchema() throws DataSetException {
        delimiter = ',';
        quote = '"';
        skip = 0;
        schemaColumns = new ArrayList();
        String schema = schemaFileName();
        if (!new File(schema).exists()) {
            return false;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(schema));
            try {
                int number = 0;
                for (String line; (line = in.readLine()) != null; ) {
                    number++;
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    } else if (equals > 0 && line.substring(0, equals).trim().indexOf(' ') < 0) {
                        option(line.substring(0, equals).trim(), line.substring(equals + 1).trim(), schema, number);
                    } else {
                        schemaColumns.add(column(line.split("\\s+"), schema, number));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
        return true;
    }

    private void option(String name, String value, String schema, int line) throws DataSetException {
        if (name.equalsIgnoreCase("delimiter") && (value.length() == 1 || value.equalsIgnoreCase("tab"))) {
            delimiter = value.length() == 1 ? value.charAt(0) : '\t';
        } else if (name.equalsIgnoreCase("quote") && value.length() <= 1) {
            quote = value.length() == 1 ? value.charAt(0) : 0;
        } else if (name.equalsIgnoreCase("skip") && value.matches("[0-9]+")) {
            skip = Integer.parseInt(value);
        } else {
            throw error(schema, line, "unknown option " + name + "=" + value);
        }
    }

    private static Column column(String[] words, String schema, int line) throws DataSetException {
        int type = -1;
        for (int t = 0; words.length > 1 && t <= Variant.BYTE_ARRAY; t++) {
            if (Variant.typeName(t).equalsIgnoreCase(words[1])) {
                type = t;
            }
        }
        if (words.length > 4 || type <= Variant.ASSIGNED_NULL
                || words.length > 2 && !(words[2] + (words.length > 3 ? words[3] : "")).matches("[0-9]+")) {
            throw error(schema, line, "expected NAME TYPE [PRECISION [SCALE]]");
        }
        Column column = new Column(words[0], null, type);
        if (words.length > 2) {
            column.setPrecision(Integer.parseInt(words[2]));
        }
        if (words.length > 3) {
            column.setScale(Integer.parseInt(words[3]));
        }
        return column;
    }

    /** The columns the schema file lists. */
    Column[] readColumns() throws DataSetException {
        if (!readSchema() || schemaColumns.isEmpty()) {
            throw new DataSetException(DataSetException.INVALID_FILE, "The schema file " + schemaFileName()
                + " is missing or lists no columns.");
        }
        return (Column[]) schemaColumns.toArray(new Column[schemaColumns.size()]);
    }

    /** Adds the rows of the file to the data set, which is open, as loaded rows. */
    void load(StorageDataSet dataSet) throws DataSetException {
        readSchema();
        Column[] fields;
        if (schemaColumns.isEmpty()) {
            fields = dataSet.getColumns();
        } else {
            fields = new Column[schemaColumns.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = dataSet.getColumn(((Column) schemaColumns.get(i)).getColumnName());
            }
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            try {
                int number = 0;
                for (String line; (line = in.readLine()) != null; ) {
                    if (++number <= skip || line.length() == 0) {
                        continue;
                    }
                    String[] texts = split(line);
                    Variant[] values = new Variant[dataSet.getColumnCount()];
                    for (int i = 0; i < fields.length; i++) {
                        Variant value = new Variant();
                        value.setAssignedNull();
                        if (i < texts.length && texts[i] != null) {
                            try {
                                fields[i].getExportFormatter().parse(texts[i], value);
                            } catch (RuntimeException e) {
                                throw error(fileName, number, fields[i].getColumnName() + ": " + e.getMessage());
                            }
                        }
                        values[fields[i].getOrdinal()] = value;
                    }
                    dataSet.addLoadedRow(values);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
        dataSet.loadFinished();
    }

    /** The fields of a line; an empty field outside quotes is null. */
    private String[] split(String line) {
        ArrayList fields = new ArrayList();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : delimiter;
            if (quoted) {
                if (c == quote && i + 1 < line.length() && line.charAt(i + 1) == quote) {
                    field.append(c);
                    i++;
                } else if (c == quote) {
                    quoted = false;
                } else if (i == line.length()) {
                    quoted = false;
                    i--;
                } else {
                    field.append(c);
                }
            } else if (c == delimiter) {
                fields.add(field.length() == 0 && !wasQuoted ? null : field.toString());
                field.setLength(0);
                wasQuoted = false;
            } else if (quote != 0 && c == quote && field.length() == 0) {
                quoted = true;
                wasQuoted = true;
            } else {
                field.append(c);
            }
        }
        return (String[]) fields.toArray(new String[fields.size()]);
    }
}
