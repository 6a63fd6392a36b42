/*
 * Runs the connect-and-load work for a status dialog on its own thread. If the dialog holds
 * database info, it opens the connection when it is closed, then starts a LoadDatabase thread and
 * waits for it; otherwise, if it holds table info, it starts that table's loader and waits. When
 * the work finishes, the dialog exits with success. Any throwable is reported to the dialog, which
 * is then disposed.
 */
package com.borland.dbtools.jdbcx.metadata;

class ConnectAndLoadThread extends Thread {
    Thread loaderThread = null;
    ConnectAndLoadStatusDialog statusDialog;

    public void stopAllThreads() {
        if (loaderThread != null) {
            loaderThread.stop();
        }
        stop();
    }

    public void run() throws ThreadDeath {
        try {
            if (statusDialog.m_databaseInfo != null) {
                if (!statusDialog.getDatabaseInfo().isOpen()) {
                    statusDialog.setStatusMessage(Res.bundle.getString(4));
                    statusDialog.getDatabaseInfo().openConnection();
                }

                statusDialog.setStatusMessage(Res.bundle.getString(6));
                loaderThread = new LoadDatabase(statusDialog.getDatabaseInfo());
                loaderThread.start();
                loaderThread.join();
            } else if (statusDialog.m_tableInfo != null) {
                statusDialog.setStatusMessage(Res.bundle.getString(6));
                statusDialog.m_tableInfo.startLoading();
                loaderThread = statusDialog.m_tableInfo.getLoader();
                loaderThread.join();
            }
            statusDialog.exitWithSuccess();
        } catch (Throwable t) {
            // The dialog is marked canceled only when the failure is ThreadDeath, such as the one
            // stop() raises in this thread; other errors leave the flag false.
            statusDialog.m_canceled = t instanceof ThreadDeath;
            statusDialog.setErrorMessage(t.getMessage());
            if (t instanceof Exception) {
                statusDialog.setError((Exception) t);
            }
            statusDialog.dispose();
            // ThreadDeath is rethrown so a stopped thread ends as stopped instead of the stop
            // being swallowed here.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;
        }
    }

    public ConnectAndLoadThread(ConnectAndLoadStatusDialog dialog) {
        statusDialog = dialog;
    }
}
