/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

/**
 * Buttons that act on the bound DataSet: First, Prior, Next, Last, Insert (a new row before the
 * current one), Delete (after asking), Post, Cancel, Ditto (a new row after the current one
 * holding a copy of its values), Save (posts the pending edit and saves the changes where the
 * DataSet's storage sends them back to a database) and Refresh (closes and reopens the DataSet, which reads its store again, and
 * goes back to the same row). A button is enabled only while it can act; Post and Cancel also
 * while a JdbTable on the DataSet edits a cell. A click first ends that cell edit, which sets the
 * cell's value in the row.
 */
public class JdbNavToolBar extends JToolBar implements ActionListener {
    /** Button state: the button is not shown. Any other state shows it. */
    public static final int HIDDEN = 4;

    private static final int FIRST = 0, PRIOR = 1, NEXT = 2, LAST = 3, INSERT = 4, DELETE = 5, POST = 6,
        CANCEL = 7, DITTO = 8, SAVE = 9, REFRESH = 10;
    private static final String[] NAMES = {"First", "Prior", "Next", "Last", "Insert", "Delete", "Post",
        "Cancel", "Ditto", "Save", "Refresh"};

    private final JButton[] buttons = new JButton[NAMES.length];
    private final DataBinder binder = new DataBinder(this) {
        void changed(int id, int row) {
            update();
        }
    };

    public JdbNavToolBar() {
        for (int i = 0; i < NAMES.length; i++) {
            buttons[i] = new JButton(NAMES[i]);
            buttons[i].setMargin(new Insets(2, 4, 2, 4));
            buttons[i].addActionListener(this);
            add(buttons[i]);
        }
        update();
    }

    public void setDataSet(DataSet dataSet) {
        binder.setDataSet(dataSet);
    }

    public void setButtonStateRefresh(int state) {
        buttons[REFRESH].setVisible(state != HIDDEN);
    }

    public void setButtonStateSave(int state) {
        buttons[SAVE].setVisible(state != HIDDEN);
    }

    public void setButtonStateInsert(int state) {
        buttons[INSERT].setVisible(state != HIDDEN);
    }

    public void setButtonStateDelete(int state) {
        buttons[DELETE].setVisible(state != HIDDEN);
    }

    public void setButtonStateDitto(int state) {
        buttons[DITTO].setVisible(state != HIDDEN);
    }

    private void update() {
        DataSet ds = binder.open();
        boolean editing = false, current = false;
        int row = -1, count = 0;
        try {
            if (ds != null) {
                JdbTable table = (JdbTable) DataBinder.find(ds, JdbTable.class);
                editing = ds.isEditing() || table != null && table.isEditing();
                current = ds.inBounds();
                row = ds.getRow();
                count = ds.getRowCount();
            }
        } catch (DataSetException e) {
            ds = null;
        }
        boolean[] enabled = {row > 0, row > 0, row < count - 1, row < count - 1, ds != null, current, editing,
            editing, current, ds != null, ds != null};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setEnabled(ds != null && enabled[i]);
        }
    }

    public void actionPerformed(ActionEvent e) {
        DataSet ds = binder.open();
        if (ds == null) {
            return;
        }
        JdbTable table = (JdbTable) DataBinder.find(ds, JdbTable.class);
        if (table != null && table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        try {
            switch (Arrays.asList(buttons).indexOf(e.getSource())) {
                case FIRST:
                    ds.first();
                    break;
                case PRIOR:
                    ds.prior();
                    break;
                case NEXT:
                    ds.next();
                    break;
                case LAST:
                    ds.last();
                    break;
                case INSERT:
                    ds.insertRow(true);
                    break;
                case DELETE:
                    if (JOptionPane.showConfirmDialog(this, "Delete this row?", "Delete",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        ds.deleteRow();
                    }
                    break;
                case POST:
                    ds.post();
                    break;
                case SAVE:
                    ds.getStorageDataSet().saveChanges();
                    break;
                case CANCEL:
                    ds.cancel();
                    break;
                case DITTO:
                    Variant[] values = new Variant[ds.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        ds.getVariant(i, values[i] = new Variant());
                    }
                    ds.insertRow(false);
                    for (int i = 0; i < values.length; i++) {
                        if (!values[i].isNull() && !ds.getColumn(i).isReadOnly()) {
                            ds.setVariant(i, values[i]);
                        }
                    }
                    break;
                case REFRESH:
                    int row = ds.getRow();
                    ds.close();
                    ds.open();
                    ds.goToRow(row);
                    break;
            }
        } catch (DataSetException ex) {
            DBExceptionHandler.handleException(ds, this, ex, true);
        }
        DataBinder.moved(ds);
    }
}
