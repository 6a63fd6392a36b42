package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.jdbcx.sqlpanel.SqlBean;
import com.borland.dx.sql.dataset.Database;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Modal dialog that runs the SQL the user enters against a Database and shows a query's rows in a
 * grid (the JDBC explorer's SQL panel), with a Close button. The caller closes the Database once
 * show returns.
 */
public class QueryDialog extends DefaultDialog {
  JPanel mainPanel = new JPanel();
  BorderLayout mainLayout = new BorderLayout();
  SqlBean sqlPanel = new SqlBean();
  JPanel buttonStrip = new ButtonStrip();
  JButton closeButton = new JButton();

  void dismiss(ActionEvent e) {
    dispose();
  }

  void initComponents() throws Exception {
    mainPanel.setLayout(mainLayout);
    closeButton.setText(Res.bundle.getString(179));
    closeButton.addActionListener(new QueryDialogActionForwarder(this));
    getContentPane().add(mainPanel);
    mainPanel.add(sqlPanel, BorderLayout.CENTER);
    mainPanel.add(buttonStrip, BorderLayout.SOUTH);
    buttonStrip.add(closeButton);
    setCancelButton(closeButton);
  }

  public void setDatabase(Database database) {
    sqlPanel.setDatabase(database);
  }

  public QueryDialog(Frame owner) {
    super(owner, Res.bundle.getString(161), true);
    // Setup errors are printed, as in the other dialogs, rather than thrown.
    try {
      initComponents();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
