package com.borland.dbtools.jdbcx.blobviewer;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dx.dataset.DataSet;

import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingConstants;

/**
 * This class wraps a JdbLabel and a JdbTextArea into a CardLayout
 * and implements a multi-function Blob Viewer for either text
 * display through the JdbTextArea or icon display through
 * the JdbLabel
 */

public class BlobViewerFrame extends JFrame {

  JdbTextArea textArea;
  JdbLabel label;

  CardLayout cards = new CardLayout();

  /**
   * private method to build the UI for the frame
   */
  private void buildLayout() throws Exception{
    // Card names must match those passed to cards.show. The label is added first, so it is the
    // card shown initially.
    getContentPane().setLayout(cards);
    getContentPane().add(label, "jdbLabel");
    getContentPane().add(textArea,  "jdbTextArea1");
    label.setPreferredSize(new Dimension(100, 100));
    label.setHorizontalAlignment(SwingConstants.CENTER);
    setSize(200,200);
  }


  private void updateTitle(String title) {
    // Bundle entry 1 is a pattern filled in with the title text; every caption passes through it.
    this.setTitle(Res.bundle.format(1, title));
  }


  /**
   * set the column name for no display
   */
  public void setNoColumnCaption() {
    updateTitle(Res.bundle.getString(0));
  }


  /**
   * do whatever is necessary to clear out the ui when the dataSet is closed
   */
  public void dataSetClosing() {
    // clear out components
    textArea.setDataSet(null);
    // Unbind both cards so that neither keeps reading from the closed dataSet.
    textArea.setColumnName(null);
    label.setDataSet(null);
    label.setColumnName(null);
    updateTitle(Res.bundle.getString(0));
  }


  /**
   * Display the data associated with the specified dataSet and columnName into
   * a text display mode
   * @param dataSet dataSet to connect to
   * @param columnName column name to connect to
   */
  public void showText(DataSet dataSet, String columnName) {
    textArea.setDataSet(dataSet);
    textArea.setColumnName(columnName);
    // The card is switched only after the text area is bound to the new dataSet and column.
    cards.show(getContentPane(), "jdbTextArea1");
    updateTitle(columnName);
  }


  /**
   * Display the data associated with the specified dataSet and columnName into
   * an image display mode
   * @param dataSet dataSet to connect to
   * @param columnName column name to connect to
   */
  public void showImage(DataSet dataSet, String columnName) {
    label.setDataSet(dataSet);
    label.setColumnNameIcon(columnName);
    cards.show(getContentPane(), "jdbLabel");
    updateTitle(columnName);
  }


  /**
   * constructs a BlobViewerFrame object
   */
  public BlobViewerFrame() {
    // Both components are created before buildLayout, which adds them. Layout errors are printed,
    // and the frame is still constructed.
    label = new JdbLabel();
    textArea = new JdbTextArea();
    try {
      buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
