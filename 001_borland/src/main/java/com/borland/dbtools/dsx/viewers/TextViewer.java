/*
 * Edits a user-defined datastore stream as text. open remembers the store and stream name, loads
 * the content, and only then starts listening to the text area's document, so the load itself does
 * not count as an edit. The first edit after that sets modified and enables Save and Load. Save
 * rewrites the stream from the text, Load rereads it and discards the edits, and either one
 * disables the buttons and clears modified again. close drops the listener, offers to save unsaved
 * changes and closes the stream.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.BlobStream;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.FileStream;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbtools.datastoreexplorer.DSEMessageDialog;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorerController;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.UserDefinedTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This viewer displays and edits the text contained within a user-defined stream.
 * A stream holding a serialized object is shown as that object's string form;
 * otherwise the stream is read as lines of text in the platform encoding.
 */
public class TextViewer extends JPanel implements DocumentListener, ActionListener, Viewer {
  BorderLayout layout = new BorderLayout();
  JScrollPane scrollPane;
  JdbTextArea textArea;
  JPanel southPanel;
  JButton saveButton;
  JButton loadButton;
  FlowLayout southLayout;
  JPanel buttonGridPanel;
  GridLayout buttonGridLayout;
  boolean modified;
  boolean saveFailed;
  /**
   * This character encoding is used for both reading and writing, and is taken from the platform
   * file.encoding property at construction.
   */
  String encoding;
  String dataStoreName;
  DataStore store;

  public TextViewer() {
    encoding = System.getProperty("file.encoding");
    scrollPane = new JScrollPane();
    textArea = new JdbTextArea();
    modified = false;
    southPanel = new JPanel();
    saveButton = new JButton();
    loadButton = new JButton();
    buttonGridPanel = new JPanel();
    buttonGridLayout = new GridLayout();
    southLayout = new FlowLayout();
    try {
      buildUi();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void actionPerformed(ActionEvent evt) {
    
    Object source = evt.getSource();
    if(source == saveButton) {
      saveText();
      // A failed save keeps the buttons enabled and modified set, so the user can retry after the
      // warning.
      if(saveFailed)
        return;
    } else if(source == loadButton) {
      loadText();
    }

    // Turn off the load and save buttons.
    loadButton.setEnabled(false);
    saveButton.setEnabled(false);
    modified = false;
  }

  public void textValueChanged() {
    // The buttons are switched on only at the first change; later changes just keep modified true.
    if(!modified) {
      loadButton.setEnabled(true);
      saveButton.setEnabled(true);
    }
    modified = true;
  }

  private void saveText() {
    // Writes the whole text as encoded bytes, so a stream that was loaded as a serialized object
    // is replaced by its string form.
    saveFailed = false;
    try {
      // Use the selected encoding to get the text into a byte array.
      byte buffer[] = textArea.getText().getBytes(encoding);

      // Delete and re-create the stream so that old data is removed
      store.closeStream(dataStoreName);
      store.deleteStream(dataStoreName);
      FileStream stream = store.createFileStream(dataStoreName);

      // Write the encoded data to the datastore stream.
      stream.write(buffer, 0, buffer.length);
      stream.close();
    } catch (Exception exc) {
      exc.printStackTrace();
      // saveFailed is the only signal of failure; actionPerformed checks it, but close does not.
      saveFailed = true;
      DataStoreExplorerController.displayMessage("", exc.toString(), DSEMessageDialog.WARNING);
    }
  }

  public void close() {
    textArea.getDocument().removeDocumentListener(this);
    if(modified) {
      if(DataStoreExplorerController.displayMessage(Res.bundle.getString(1),Res.bundle.getString(2), DSEMessageDialog.QUESTION) == DSEMessageDialog.YES)
        saveText();
      modified = false;
      loadButton.setEnabled(false);
      saveButton.setEnabled(false);
    }
    try {
      // Clearing store before closing the stream leaves the viewer without a store even if
      // closeStream throws. Calling close before any open ends in a caught NullPointerException.
      DataStoreConnection tmpStore = store;
      store = null;
      tmpStore.closeStream(dataStoreName);
    } catch(Exception exc) {
      exc.printStackTrace();
    }
  }

  protected void loadText() {
    // Tries two readings. The first reads one serialized object and uses its toString as the text;
    // if that fails for any reason, the second reads the stream as plain lines of text.
    boolean objectLoad = false;
    FileStream objectSource = null;
    try {
      FileStream stream = store.openFileStream(dataStoreName);
      objectSource = stream;
      ObjectInputStream objectStream = new ObjectInputStream(stream);
      textArea.setText(objectStream.readObject().toString());
      textArea.setCaretPosition(0); // Scroll to the top of the text document.
      objectLoad = true;
    } catch(Exception exc) {
    } finally {
      // The stream from the object attempt is closed whether or not deserialization worked, before
      // the stream is opened again for the text reading.
      if(objectSource != null) {
        try { objectSource.close(); } catch(Exception exc) { }
      }
    }

    if(!objectLoad) {
      try {
        BlobStream stream = store.openFileStream(dataStoreName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));

        String nextLine;
        // Allocate some space for the contents of the text file.
        StringBuffer buffer = new StringBuffer(stream.available()+256);
        // readLine drops each line terminator and a newline is appended in its place. As a result,
        // CRLF line ends become LF, and non-empty content always ends with a newline.
        while((nextLine = reader.readLine()) != null) {
          buffer.append(nextLine);
          buffer.append('\n');
        }

        textArea.setText(buffer.toString());
        textArea.setCaretPosition(0); // Scroll to the top of the text document.

        reader.close();
      } catch(Exception exc) {
        exc.printStackTrace();
        // On a read failure the text area is emptied and a warning is shown.
        textArea.setText("");
        DataStoreExplorerController.displayMessage("",Res.bundle.getString(45), DSEMessageDialog.WARNING);
      }
    }
  }

  /**
   * changedUpdate reports attribute changes as well, and every document event counts as a
   * modification.
   */
  public void changedUpdate(DocumentEvent evt) {
    textValueChanged();
  }

  public void removeUpdate(DocumentEvent evt) {
    textValueChanged();
  }

  public void insertUpdate(DocumentEvent evt) {
    textValueChanged();
  }

  public void open(DirectoryTreeNode tdn, DataStore dataStore) {
    try {
      store = dataStore;
      dataStoreName = ((UserDefinedTreeNode)tdn).getDataStoreName();
      loadText();
      modified = false;
      textArea.getDocument().addDocumentListener(this);
      loadButton.setEnabled(false);
      saveButton.setEnabled(false);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public boolean isTypeSupported(DirectoryTreeNode tdn) {
    if(tdn instanceof UserDefinedTreeNode)
      return true;
    return false;
  }

  public String getTabName() {
    return Res.bundle.getString(44);
  }

  private void buildUi() throws Exception {
    this.setLayout(layout);
    southPanel.setLayout(southLayout);
    // Both buttons start disabled and are enabled only by an edit.
    saveButton.setEnabled(false);
    saveButton.setText(Res.bundle.getString(42));
    saveButton.addActionListener(this);
    loadButton.addActionListener(this);
    loadButton.setEnabled(false);
    loadButton.setText(Res.bundle.getString(43));
    buttonGridLayout.setHgap(10);
    // Two columns with a 10-pixel gap hold Save and Load side by side.
    buttonGridLayout.setColumns(2);
    buttonGridPanel.setLayout(buttonGridLayout);
    scrollPane.getViewport().add(textArea, null);
    this.add(scrollPane, BorderLayout.CENTER);
    this.add(southPanel, BorderLayout.SOUTH);
    southPanel.add(buttonGridPanel, null);
    buttonGridPanel.add(saveButton, null);
    buttonGridPanel.add(loadButton, null);
  }
}
