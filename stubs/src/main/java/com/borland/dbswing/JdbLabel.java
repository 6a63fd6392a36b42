/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * A label that shows columns of its DataSet's current row: setColumnName the text of one,
 * setColumnNameIcon the image (GIF, JPEG or PNG) held in a stream or byte array column. While the
 * icon is editable (the default), a double click loads an image file into that column and posts it.
 */
public class JdbLabel extends JLabel {
    private String columnName;
    private String iconColumnName;
    private boolean iconEditable = true;
    private final DataBinder binder = new DataBinder(this) {
        void changed(int id, int row) {
            update();
        }
    };

    public JdbLabel() {
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    loadIcon();
                }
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

    public void setColumnNameIcon(String columnName) {
        iconColumnName = columnName;
        update();
    }

    public void setIconEditable(boolean editable) {
        iconEditable = editable;
    }

    private void update() {
        DataSet ds = binder.open();
        String text = null;
        ImageIcon icon = null;
        try {
            if (ds != null && ds.inBounds()) {
                Variant value = new Variant();
                if (columnName != null) {
                    ds.getVariant(columnName, value);
                    text = DataBinder.text(value);
                }
                byte[] image = null;
                if (iconColumnName != null) {
                    ds.getVariant(iconColumnName, value);
                    image = DataBinder.bytes(value);
                }
                icon = image == null || image.length == 0 ? null : new ImageIcon(image);
            }
        } catch (Exception e) {
            text = e.toString();
        }
        setText(text);
        setIcon(icon != null && icon.getIconWidth() > 0 ? icon : null);
    }

    private void loadIcon() {
        DataSet ds = binder.open();
        JFileChooser chooser = new JFileChooser();
        if (!iconEditable || iconColumnName == null || ds == null || chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            ds.setInputStream(iconColumnName, new ByteArrayInputStream(Files.readAllBytes(chooser.getSelectedFile().toPath())));
            ds.post();
        } catch (Exception e) {
            DBExceptionHandler.handleException(ds, this, e, true);
        }
    }
}
