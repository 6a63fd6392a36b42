/*
 * Starts the status dialog's loading when its window opens, so the work begins only after the
 * dialog is shown.
 */
package com.borland.dbtools.jdbcx.metadata;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogOpenedAdapter extends WindowAdapter {
    final ConnectAndLoadStatusDialog dialog;

    DialogOpenedAdapter(ConnectAndLoadStatusDialog dialog) {
        this.dialog = dialog;
    }

    public void windowOpened(WindowEvent evt) {
        dialog.startLoading();
    }
}
