/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;

import javax.swing.JLabel;

/** Shows the position and state of its DataSet's cursor, e.g. "Row 3 of 10" or "Editing row 3 of 10". */
public class JdbStatusLabel extends JLabel {
    private final DataBinder binder = new DataBinder(this) {
        void changed(int id, int row) {
            update();
        }
    };

    public JdbStatusLabel() {
        super(" ");
    }

    public void setDataSet(DataSet dataSet) {
        binder.setDataSet(dataSet);
    }

    private void update() {
        DataSet ds = binder.open();
        String text = " ";
        try {
            if (ds != null) {
                int count = ds.getRowCount();
                String position = "row " + (ds.getRow() + 1) + " of " + count;
                text = ds.isEditingNewRow() ? "Inserting " + position : ds.isEditing() ? "Editing " + position
                    : ds.inBounds() ? "Row " + (ds.getRow() + 1) + " of " + count : count + " rows";
            }
        } catch (DataSetException e) {
            text = e.getMessage();
        }
        setText(text);
    }
}
