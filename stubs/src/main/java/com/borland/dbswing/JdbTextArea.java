/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text area that, once given a DataSet and a column name, shows that column of the current row
 * (a stream or byte array as text) and, when the column is a writable non-binary one, writes the
 * edited text into the row as it is typed (text that is not yet a value of the column's type is
 * reported when the area loses the focus). Never bound, it is a plain JTextArea.
 */
public class JdbTextArea extends JTextArea {
    private String columnName;
    private String shown;
    /** True while the area shows a value or stores its text, so it does not take its own echo. */
    private boolean quiet;
    private final DataBinder binder = new DataBinder(this) {
        void changed(int id, int row) {
            update();
        }
    };

    public JdbTextArea() {
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                store(true);
            }
        });
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                store(false);
            }

            public void removeUpdate(DocumentEvent e) {
                store(false);
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public void setDataSet(DataSet dataSet) {
        binder.setDataSet(dataSet);
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
        update();
    }

    private Column column(DataSet ds) {
        return ds == null || columnName == null ? null : ds.hasColumn(columnName);
    }

    private void update() {
        if (quiet) {
            return;
        }
        DataSet ds = binder.open();
        Column column = column(ds);
        String text = "";
        try {
            if (column != null && ds.inBounds()) {
                Variant value = new Variant();
                ds.getVariant(columnName, value);
                byte[] bytes = DataBinder.bytes(value);
                text = bytes != null ? new String(bytes) : DataBinder.text(value);
            }
        } catch (Exception e) {
            text = e.toString();
        }
        if (column != null) {
            int type = column.getDataType();
            setEditable(!column.isReadOnly() && type != Variant.INPUTSTREAM && type != Variant.BYTE_ARRAY
                && type != Variant.OBJECT);
        }
        shown = text;
        quiet = true;
        setText(text);
        setCaretPosition(0);
        quiet = false;
    }

    private void store(boolean report) {
        DataSet ds = binder.open();
        Column column = column(ds);
        if (quiet || column == null || !isEditable() || getText().equals(shown)) {
            return;
        }
        quiet = true;
        try {
            Variant value = new Variant();
            column.getExportFormatter().parse(getText(), value);
            ds.setVariant(columnName, value);
            shown = getText();
            DataBinder.moved(ds);
        } catch (Exception e) {
            if (report) {
                DBExceptionHandler.handleException(ds, this, e, true);
            }
        } finally {
            quiet = false;
        }
    }
}
