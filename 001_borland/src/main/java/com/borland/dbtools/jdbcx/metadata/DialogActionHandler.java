package com.borland.dbtools.jdbcx.metadata;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionHandler implements ActionListener {
    final ConnectAndLoadStatusDialog dialog;

    DialogActionHandler(ConnectAndLoadStatusDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Sends every action event this handler receives to the dialog's m_cancelButton_actionPerformed.
     */
    public void actionPerformed(ActionEvent event) {
        dialog.m_cancelButton_actionPerformed(event);
    }
}
