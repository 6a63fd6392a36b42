package com.borland.dbtools.dsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import javax.swing.JMenuItem;
import org.junit.Assume;
import org.junit.Test;

/**
 * J71-J75: the server window's File and Help menus. It needs a display (run it under Xvfb with
 * DISPLAY set); without one it is skipped.
 */
public class ServerFrameTest {
  private ServerFrame frame;

  /** Chooses a menu item; one that opens a modal dialog runs on a thread of its own. */
  private Thread choose(final JMenuItem item) {
    Thread thread = new Thread() {
      public void run() {
        frame.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
      }
    };
    thread.start();
    return thread;
  }

  /** The first showing window of the class (simple name), waiting up to 5 s for it. */
  private static Window showing(String type) throws Exception {
    for (int i = 0; i < 50; i++) {
      for (Window window : Window.getWindows()) {
        if (window.getClass().getSimpleName().equals(type) && window.isShowing()) {
          return window;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError(type + " not shown");
  }

  /** Answers the option dialog that the item opens with value and OK. */
  private void answer(JMenuItem item, String value) throws Exception {
    Thread thread = choose(item);
    ServerOptionDialog dialog = (ServerOptionDialog) showing("ServerOptionDialog");
    dialog.valueField.setText(value);
    dialog.actionPerformed(new ActionEvent(dialog.okButton, ActionEvent.ACTION_PERFORMED, ""));
    thread.join(5000);
  }

  @Test
  public void fileAndHelpMenus() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    frame = new ServerFrame(ServerTest.freePort(), null, new Server());
    frame.pack();
    frame.setVisible(true);
    // J72: the window starts listening; Shutdown stops, Startup starts anew
    assertTrue(frame.dataStoreServer.isAlive());
    frame.menuSelected(null);
    assertFalse(frame.portItem.isEnabled());
    assertTrue(frame.stopItem.isEnabled());
    choose(frame.stopItem).join();
    frame.dataStoreServer.join(5000);
    assertFalse(frame.dataStoreServer.isAlive());
    frame.menuSelected(null);
    assertTrue(frame.portItem.isEnabled());
    assertFalse(frame.stopItem.isEnabled());

    // J71: port number and temp directory, used at the next start
    answer(frame.portItem, "-5");
    assertEquals(" Invalid port number!", frame.statusLabel.getText());
    int port = ServerTest.freePort();
    answer(frame.portItem, "" + port);
    assertEquals(" Port number is now: " + port, frame.statusLabel.getText());
    String temp = System.getProperty("java.io.tmpdir");
    answer(frame.tempDirItem, temp);
    choose(frame.startItem).join();
    assertTrue(frame.dataStoreServer.isAlive());
    assertEquals(port, frame.dataStoreServer.getPort());
    assertEquals(temp, frame.dataStoreServer.getTempDir());

    // J73: the DataStore Explorer opens and closes without ending the server
    choose(frame.explorerItem).join();
    showing("DataStoreExplorerFrame").dispose();

    // J75: the about box, and help without a help folder says it is not available
    Thread thread = choose(frame.aboutItem);
    ServerFrame_AboutBox about = (ServerFrame_AboutBox) showing("ServerFrame_AboutBox");
    assertEquals("About", about.getTitle());
    assertEquals("DataStore Server 3.0", about.versionLabel.getText());
    about.actionPerformed(new ActionEvent(about.okButton, ActionEvent.ACTION_PERFORMED, ""));
    thread.join(5000);
    thread = choose(frame.helpItem);
    showing("JDialog").dispose();
    thread.join(5000);

    // J74: Exit closes the window and stops the server
    choose(frame.exitItem).join();
    assertFalse(frame.isDisplayable());
    frame.dataStoreServer.join(5000);
    assertFalse(frame.dataStoreServer.isAlive());
  }
}
