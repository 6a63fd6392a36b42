package com.borland.dbtools.jdbcx;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** "About" dialog of the JDBC Explorer frame.
 */

public class JdbcFrame_AboutBox extends Dialog implements ActionListener {

    JPanel rootPanel = new JPanel();
    JPanel contentPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JPanel imagePanel = new JPanel();
    JPanel textPanel = new JPanel();
    JButton okButton = new JButton();
    JLabel iconLabel = new JLabel();
    JLabel productNameLabel = new JLabel();
    JLabel versionLabel = new JLabel();
    JLabel copyrightLabel = new JLabel();
    JLabel extraLabel = new JLabel();
    BorderLayout rootBorderLayout = new BorderLayout();
    BorderLayout borderLayout = new BorderLayout();
    FlowLayout buttonFlowLayout = new FlowLayout();
    FlowLayout flowLayout = new FlowLayout();
    GridLayout gridLayout = new GridLayout();
    
 /** Construct this dialog on the given parent frame,
	*  with *product specific* name, version, and copyright info.
	*/
    public JdbcFrame_AboutBox(Frame parent) {
        // Field initializers, including the strings declared further down, run before this body,
        // so initLayout already sees them.
        super(parent);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            initLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
		// aboutIcon is assigned inside initLayout, so it stays null here if that method failed
		// before loading it.
		iconLabel.setIcon(aboutIcon);
        pack();
    }

    ImageIcon aboutIcon;
    String productName = Res.bundle.getString(0);
    String version = Res.bundle.getString(1);
	String copyright = Res.bundle.getString(2);
    /**
     * Fills the fourth text row; because it is empty, that row shows blank.
     */
    String detailText = "";

    void onKeyTyped(KeyEvent e) {
      // Either character counts as Enter, since a key event may carry a line feed or a carriage
      // return.
      if ( e.getKeyChar() == '\n' || e.getKeyChar() == '\r' )
        closeDialog();
    }

    public void actionPerformed(ActionEvent e) {
      // Only okButton registers this dialog as its action listener, so clicking it is the one
      // action that closes the dialog here.
      if(e.getSource() == okButton)
        closeDialog();
    }

    void closeDialog() {
        this.dispose();
    }

    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            closeDialog();
        }
        else if(e.getID() == WindowEvent.WINDOW_OPENED){
            // Focus on OK lets an Enter keystroke reach its key listener right away.
            okButton.requestFocus();
        }
        super.processWindowEvent(e);
    }

    private void initLayout() throws Exception {
		aboutIcon = new ImageIcon(this.getClass().getResource("image/about.gif"));
        setTitle(Res.bundle.getString(3));
        setResizable(false);
        rootPanel.setLayout(rootBorderLayout);
        contentPanel.setLayout(borderLayout);
        buttonPanel.setLayout(buttonFlowLayout);
        imagePanel.setLayout(buttonFlowLayout);
        imagePanel.setBorder(new EmptyBorder(10,10,10,10));
        // One column of four rows, one for each text label added in order below.
        gridLayout.setRows(4);
        gridLayout.setColumns(1);
        productNameLabel.setText(productName);
        versionLabel.setText(version);
        copyrightLabel.setText(copyright);
        extraLabel.setText(detailText);
        textPanel.setLayout(gridLayout);
        // The wide left inset of 60 separates the text column from the icon.
        textPanel.setBorder(new EmptyBorder(10,60,10,10));
        okButton.setText(Res.bundle.getString(4));
        okButton.addKeyListener(new AboutBoxKeyAdapter((JdbcFrame_AboutBox)this));
        okButton.addActionListener(this);
        imagePanel.add(iconLabel, null);
        contentPanel.add(imagePanel, BorderLayout.WEST);
        this.add(rootPanel, null);
        textPanel.add(productNameLabel, null);
        textPanel.add(versionLabel, null);
        textPanel.add(copyrightLabel, null);
        textPanel.add(extraLabel, null);
        contentPanel.add(textPanel, BorderLayout.CENTER);
        buttonPanel.add(okButton, null);
        rootPanel.add(buttonPanel, BorderLayout.SOUTH);
        rootPanel.add(contentPanel, BorderLayout.NORTH);
    }
}
