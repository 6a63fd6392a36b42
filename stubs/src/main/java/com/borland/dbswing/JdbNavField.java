/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Incremental search: as the text changes, the DataSet's cursor moves to the first row whose
 * value starts with it (ignoring case) or, in a column that is not a string, equals it. The
 * column searched is the one selected in a JdbTable on the same DataSet, else its first string
 * column.
 */
public class JdbNavField extends JTextField {
    private DataSet dataSet;

    public JdbNavField() {
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                locate();
            }

            public void removeUpdate(DocumentEvent e) {
                locate();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    private void locate() {
        DataSet ds = dataSet;
        String text = getText();
        if (ds == null || !ds.isOpen() || text.length() == 0) {
            return;
        }
        try {
            Column column = searchColumn(ds);
            if (column == null) {
                return;
            }
            DataRow values = new DataRow(ds, column.getColumnName());
            Variant value = new Variant();
            int options = 0x20;
            if (column.getDataType() == Variant.STRING) {
                value.setString(text);
                options |= 0x01 | 0x08;
            } else {
                column.getExportFormatter().parse(text, value);
            }
            values.setVariant(column.getColumnName(), value);
            if (!ds.locate(values, options)) {
                getToolkit().beep();
            }
        } catch (DataSetException e) {
            DBExceptionHandler.handleException(ds, this, e, true);
        } catch (RuntimeException e) {
            // Text that is not (yet) a value of the column's type finds nothing.
            getToolkit().beep();
        }
        DataBinder.moved(ds);
    }

    private Column searchColumn(DataSet ds) {
        JdbTable table = (JdbTable) DataBinder.find(ds, JdbTable.class);
        Column column = table == null ? null : table.selectedColumn();
        Column[] columns = ds.getColumns();
        for (int i = 0; column == null && i < columns.length; i++) {
            if (columns[i].getDataType() == Variant.STRING && !columns[i].isHidden()) {
                column = columns[i];
            }
        }
        return column;
    }
}
