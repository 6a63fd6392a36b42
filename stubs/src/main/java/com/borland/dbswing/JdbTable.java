/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;

/**
 * A grid over the rows of a DataSet: a column for each column that is not hidden, headed by its
 * caption (getColumnName), and a row for each row, a new row being inserted included. Values show
 * as text. An edited cell is read as a value of its column's type and set in that row, which the
 * DataSet posts when its cursor leaves the row (or on Post). The selected row is the DataSet's
 * current row both ways. setDataSet (null unbinds) replaces the column model. In a TableScrollPane
 * the row header shows row numbers unless setRowHeaderVisible(false). The model is an
 * AbstractTableModel; firing its events from outside makes the grid read the current row again.
 */
public class JdbTable extends JTable {
    /** Text of rows other than the current one, by row; null where not read yet. */
    private final Model model = new Model();
    private final RowNumbers numbers = new RowNumbers();
    private final DataBinder binder = new DataBinder(this) {
        void changed(int id, int row) {
            refresh(id, row);
        }
    };
    private Column[] columns = new Column[0];
    private int[] ordinals = new int[0];
    private boolean editable = true;
    private boolean rowHeaderVisible = true;
    private JList<String> rowHeader;
    private boolean syncing;

    public JdbTable() {
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                selectionChanged();
            }
        });
    }

    /**
     * A closed DataSet is opened (its query run), so that the grid shows its rows. A view not yet
     * given its rows stays closed; the grid shows them once it opens.
     */
    public void setDataSet(DataSet dataSet) {
        setColumnModel(new DefaultTableColumnModel());
        columns = null;
        if (dataSet != null && !dataSet.isOpen() && dataSet.getStorageDataSet() != null) {
            try {
                dataSet.open();
            } catch (DataSetException e) {
                DBExceptionHandler.handleException(dataSet, this, e, true);
            }
        }
        binder.setDataSet(dataSet);
    }

    public DataSet getDataSet() {
        return binder.dataSet;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (!editable && isEditing()) {
            getCellEditor().cancelCellEditing();
        }
    }

    public void setRowHeaderVisible(boolean visible) {
        rowHeaderVisible = visible;
        configureEnclosingScrollPane();
    }

    /** The column of the DataSet whose grid column is selected, or null. */
    Column selectedColumn() {
        int c = getSelectedColumn() < 0 ? -1 : convertColumnIndexToModel(getSelectedColumn());
        return columns != null && c >= 0 && c < columns.length ? columns[c] : null;
    }

    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();
        JScrollPane pane = scrollPane();
        if (!(pane instanceof TableScrollPane)) {
            return;
        }
        if (!rowHeaderVisible) {
            pane.setRowHeader(null);
            return;
        }
        if (rowHeader == null) {
            rowHeader = new JList<String>(numbers);
            rowHeader.setSelectionModel(getSelectionModel());
            rowHeader.setFixedCellWidth(48);
            rowHeader.setBackground(UIManager.getColor("TableHeader.background"));
            ((DefaultListCellRenderer) rowHeader.getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        }
        rowHeader.setFixedCellHeight(getRowHeight());
        pane.setRowHeaderView(rowHeader);
    }

    protected void unconfigureEnclosingScrollPane() {
        super.unconfigureEnclosingScrollPane();
        JScrollPane pane = scrollPane();
        if (pane != null && pane.getRowHeader() != null && pane.getRowHeader().getView() == rowHeader) {
            pane.setRowHeader(null);
        }
    }

    private JScrollPane scrollPane() {
        if (getParent() instanceof JViewport && getParent().getParent() instanceof JScrollPane) {
            JScrollPane pane = (JScrollPane) getParent().getParent();
            return pane.getViewport() == getParent() ? pane : null;
        }
        return null;
    }

    /** Tells the bound controls, so that a navigator offers Post while a cell is edited. */
    public boolean editCellAt(int row, int column, EventObject e) {
        boolean editing = super.editCellAt(row, column, e);
        DataSet ds = binder.open();
        if (editing && ds != null) {
            DataBinder.moved(ds);
        }
        return editing;
    }

    /** Events from outside (a cell editor that changed the current row) update the bound controls. */
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        DataSet ds = binder == null || syncing ? null : binder.open();
        if (ds != null) {
            DataBinder.moved(ds);
        }
    }

    private void refresh(int id, int row) {
        DataSet ds = binder.open();
        syncing = true;
        try {
            if (id != DataBinder.MOVED) {
                Column[] all = ds == null ? new Column[0] : ds.getColumns();
                ArrayList<Column> shown = new ArrayList<Column>();
                int[] shownOrdinals = new int[all.length];
                for (int i = 0; i < all.length; i++) {
                    if (!all[i].isHidden()) {
                        shownOrdinals[shown.size()] = i;
                        shown.add(all[i]);
                    }
                }
                Column[] now = shown.toArray(new Column[shown.size()]);
                boolean structure = !Arrays.equals(now, columns);
                columns = now;
                ordinals = Arrays.copyOf(shownOrdinals, now.length);
                if (structure) {
                    model.fireTableStructureChanged();
                } else {
                    model.fireTableDataChanged();
                }
                numbers.changed();
            } else {
                repaint();
            }
            int current = ds != null && ds.inBounds() ? ds.getRow() : -1;
            if (current >= 0 && current < getRowCount()) {
                if (getSelectedRow() != current) {
                    setRowSelectionInterval(current, current);
                }
                scrollRectToVisible(getCellRect(current, Math.max(getSelectedColumn(), 0), true));
            } else {
                getSelectionModel().clearSelection();
            }
        } catch (DataSetException e) {
            DBExceptionHandler.handleException(ds, this, e, true);
        } finally {
            syncing = false;
        }
    }

    private void selectionChanged() {
        DataSet ds = binder == null || syncing ? null : binder.open();
        int row = getSelectedRow();
        if (ds == null || row < 0) {
            return;
        }
        try {
            if (row == ds.getRow()) {
                return;
            }
            ds.goToRow(row);
        } catch (DataSetException e) {
            DBExceptionHandler.handleException(ds, this, e, true);
        }
        DataBinder.moved(ds);
    }

    private Object value(int row, int column) {
        DataSet ds = binder.open();
        if (ds == null || column >= columns.length) {
            return "";
        }
        try {
            Variant value = new Variant();
            ds.getVariant(ordinals[column], row, value);
            return DataBinder.text(value);
        } catch (DataSetException e) {
            return "";
        }
    }

    private void store(Object value, int row, int column) {
        DataSet ds = binder.open();
        if (ds == null || value == null || value.toString().equals(value(row, column))) {
            return;
        }
        try {
            if (row != ds.getRow() && !ds.goToRow(row)) {
                return;
            }
            Variant parsed = new Variant();
            columns[column].getExportFormatter().parse(value.toString(), parsed);
            ds.setVariant(ordinals[column], parsed);
        } catch (Exception e) {
            DBExceptionHandler.handleException(ds, this, e, true);
        }
        model.fireTableRowsUpdated(row, row);
    }

    private class Model extends AbstractTableModel {
        public int getRowCount() {
            DataSet ds = binder == null ? null : binder.open();
            try {
                return ds == null ? 0 : ds.getRowCount();
            } catch (DataSetException e) {
                return 0;
            }
        }

        public int getColumnCount() {
            return columns == null ? 0 : columns.length;
        }

        public String getColumnName(int column) {
            return columns[column].getCaption();
        }

        public boolean isCellEditable(int row, int column) {
            int type = columns[column].getDataType();
            return editable && !columns[column].isReadOnly() && type != Variant.INPUTSTREAM
                && type != Variant.BYTE_ARRAY && type != Variant.OBJECT;
        }

        public Object getValueAt(int row, int column) {
            return value(row, column);
        }

        public void setValueAt(Object value, int row, int column) {
            store(value, row, column);
        }
    }

    private class RowNumbers extends AbstractListModel<String> {
        public int getSize() {
            return model.getRowCount();
        }

        public String getElementAt(int index) {
            return String.valueOf(index + 1);
        }

        void changed() {
            fireContentsChanged(this, 0, Math.max(getSize() - 1, 0));
        }
    }
}
