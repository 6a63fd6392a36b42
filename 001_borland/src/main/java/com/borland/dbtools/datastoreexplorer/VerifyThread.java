/*
 * Verifies the streams of the selected store on its own thread and writes the output to the
 * controller's log dialog. First the viewers are cleared, the window is disabled and the log is
 * opened with a header naming the store file. After verification the error count is appended and
 * the viewers are refreshed.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.StreamVerifier;
import com.borland.dx.dataset.DataSetException;

class VerifyThread extends Thread {
  final DataStoreExplorerController controller;

  public void run() {
    try {
      controller.clearViewers();
      controller.window.setEnabled(false);
      controller.showLog(true);
      // Keeps the View menu check box in step with the log that was just shown.
      controller.window.verifierLogCheckBox.setState(true);
      DataStoreConnection con = controller.selectedStore();

      controller.logDialog.textArea.setText(Res.bundle.format(38, con.getFileName()));
      controller.logDialog.textArea.append("\n");
      controller.logDialog.textArea.append("\n");

      // Output goes through a TextAreaPrintStream capped at the controller's verifierLogSize
      // lines, and the returned error count is formatted into the summary below.
      int errors = StreamVerifier.verify(con,
                                         new TextAreaPrintStream(controller.logDialog.textArea,
          controller.verifierLogSize),
                                         6,
                                         Integer.MAX_VALUE);

      controller.logDialog.textArea.append("\n");
      controller.logDialog.textArea.append("\n");
      controller.logDialog.textArea.append(Res.bundle.format(39, String.valueOf(errors)));

      controller.refreshViewers();
    }
    catch (DataSetException dse) {
      controller.showException(dse);
    }
    // This is reached after success or after a DataSetException, so the window is re-enabled in
    // both cases.
    controller.window.setEnabled(true);

  }

  VerifyThread(DataStoreExplorerController controller) {
    this.controller = controller;
  }

}
