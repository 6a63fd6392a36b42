/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

/** A text field with a Cut/Copy/Paste popup menu, which setEnablePopupMenu(false) turns off. */
public class JdbTextField extends JTextField {
    private boolean enablePopupMenu = true;

    public JdbTextField() {
        this(null, null, 0);
    }

    public JdbTextField(Document doc, String text, int columns) {
        super(doc, text, columns);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
    }

    public void setEnablePopupMenu(boolean enable) {
        enablePopupMenu = enable;
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger() || !enablePopupMenu) {
            return;
        }
        requestFocusInWindow();
        JPopupMenu menu = new JPopupMenu();
        menu.add(new DefaultEditorKit.CutAction()).setText("Cut");
        menu.add(new DefaultEditorKit.CopyAction()).setText("Copy");
        menu.add(new DefaultEditorKit.PasteAction()).setText("Paste");
        menu.show(this, e.getX(), e.getY());
    }
}
