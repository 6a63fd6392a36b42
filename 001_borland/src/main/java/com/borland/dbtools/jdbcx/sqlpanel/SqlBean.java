/*
 * Shows a vertical split pane with a statement editor and a SQL file runner on top, and a query
 * result grid with a navigation toolbar below. The constructor creates every component, and
 * buildLayout then arranges them and attaches the listener classes, which forward button clicks
 * here. Typed statements and file statements both pass through runSql, which runs a statement
 * starting with "select " as a QueryDataSet shown in the grid and sends anything else to
 * Database.executeStatement. The statement history is a static Vector shared by every instance,
 * while each instance keeps its own historyIndex.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.JdbNavToolBar;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.jdbcx.common.Preferences;
import com.borland.dbtools.jdbcx.dbviewers.ViewerHints;
import com.borland.dx.sql.dataset.ConnectionUpdateAdapter;
import com.borland.dx.sql.dataset.Database;
import com.borland.dx.sql.dataset.QueryDataSet;
import com.borland.dx.sql.dataset.QueryDescriptor;
import com.borland.dx.util.StatementTokenizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class SqlBean extends JSplitPane implements ViewerHints {
  BorderLayout borderLayout;

  JTextField fileNameField;
  JPanel filePanel;
  JButton browseButton;
  JButton executeFileButton;
  JLabel fileNameLabel;
  JLabel statementLabel;

  JPanel statementPanel;
  GridBagLayout statementLayout;
  GridBagLayout buttonLayout;
  GridBagLayout fileLayout;
  GridBagLayout mainLayout;
  JPanel buttonPanel;
  TitledBorder statementBorder;
  TitledBorder fileBorder;

  JPanel topPanel;
  JScrollPane textScrollPane;
  JTextArea statementText = new JTextArea();

  TableScrollPane tableScrollPane;
  JdbTable table;

  JPanel resultPanel;
  GridBagLayout resultLayout;

  /**
   * Null until setDatabase is called; execute checks that it is non-null and open before running
   * anything.
   */
  Database database = null;
  /**
   * Created on the first change of database and then reused, so the same instance can later be
   * removed from the old database.
   */
  ConnectionUpdateAdapter connectionListener = null;

  JdbNavToolBar navToolBar;

  /**
   * Position in history of the text shown: -1 while history is empty, and history.size() after
   * Next passes the last entry, where a blank statement is shown.
   */
  int historyIndex = -1;
  /**
   * Static, so every SqlBean in the JVM shares one list; addToHistory keeps it free of duplicates
   * and nothing here removes entries.
   */
  static Vector history = new Vector();
  JButton nextButton;
  JButton previousButton;
  JButton executeButton;

  //-------------------------------------------------------------------------------------------------------------------
  void executeFile(ActionEvent e) {
    // Runs every statement of the named file in order and reports success once at the end; an
    // empty file name does nothing and shows no message.
    String fileName = fileNameField.getText();
    boolean completed = false;
    boolean failed = false;

    if (fileName.length() > 0) {
      // OK, we are going to run the file.
      // We use a StatementTokenizer so we can get individual DDL/DML statements.
      StatementTokenizer tokenizer = new StatementTokenizer();
      tokenizer.setSQLFileName(fileName);
      tokenizer.setDatabase(database);
      try {
        // The tokenizer is read one token ahead so the loop can tell which statement is the last.
        String statement = tokenizer.nextToken();
        while (statement != null) {
          // Only the last statement, if it starts with "select", is run as a query.
          String nextToken = tokenizer.nextToken();
          // Example: a file holding "create table t (a int)" then "select a from t" runs the
          // create with addAtomic false, then the select with addAtomic true so its rows appear; a
          // select earlier in the file gets false and runSql sends it to executeStatement.
          boolean addAtomic = (nextToken == null && statement.toLowerCase().startsWith("select "));
          // runSql has already shown its own error, so the loop only records the failure and stops
          // at the first failing statement.
          if (!runSql(statement, addAtomic)) {
            failed = true;
            break;
          }
          statement = nextToken;
        }
        // Also reached after the break, so it is failed, not completed, that keeps the success
        // message from showing after a failed statement.
        completed = true;
      } catch (Exception ex) {
        failed = true;
        // Errors from reading or splitting the file land here and are shown as ex.toString() under
        // the title at index 9.
        JOptionPane.showMessageDialog(this, ex.toString(), Res.bundle.getString(9), JOptionPane.ERROR_MESSAGE);
      }
    }

    if (completed && !failed) {
      // The message at index 10 is filled with the file name.
      JOptionPane.showMessageDialog(this, Res.bundle.format(10, fileName),
          Res.bundle.getString(9), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  void browse(ActionEvent e) {
    // Opens a file chooser starting from the path already in the field and writes the approved
    // choice back; cancelling leaves the field unchanged.
    String previousFilePath = fileNameField.getText();
    JFileChooser fc = new JFileChooser();

    if (previousFilePath.length() > 0) {
      // A bare name such as a.sql has no parent, so the chooser keeps its default directory; a
      // path to a file that does not exist still sets the directory but selects nothing.
      File f = new File(previousFilePath);
      // Get the directory
      if (f.getParent() != null)
        fc.setCurrentDirectory(new File(f.getParent()));
      // Set the selected file.
      if (f.exists())
        fc.setSelectedFile(f);
    }

    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // Set the file filter for *.sql files
    SqlFileFilter filter = new SqlFileFilter();
    fc.addChoosableFileFilter(filter);
    // Setting the filter as well as adding it makes .sql files the initial view, while the
    // chooser's accept-all filter stays selectable.
    fc.setFileFilter(filter);
    int ret = fc.showOpenDialog(this);

    if (ret == JFileChooser.APPROVE_OPTION)
      fileNameField.setText(fc.getSelectedFile().toString());
  }

  //-------------------------------------------------------------------------------------------------------------------
  void updatePreviousButton() {
    // Previous is enabled only when an earlier entry exists; Next is never disabled because it can
    // always move to the blank slot past the end.
    previousButton.setEnabled(historyIndex > 0);
  }

  //-------------------------------------------------------------------------------------------------------------------
  void addToHistory(String statement) {
    // A linear scan looks for an equal string, so a repeated statement is not added again and
    // historyIndex stays where it was. Example: history [a, b] and executing c gives [a, b, c]
    // with historyIndex 2 and Previous enabled.
    boolean addToHistory = true;
    for (int i = 0; i < history.size(); i++) {
      if (statement.equals(history.elementAt(i))) {
        addToHistory = false;
        break;
      }
    }
    if (addToHistory) {
      history.addElement(statement);
      historyIndex = history.size() - 1;
      updatePreviousButton();
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  void nextStatement(ActionEvent e) {
    // historyIndex stops at history.size(), one past the last entry, where the text is cleared for
    // a new statement. Example: with three entries, index 2 moves to 3 and shows a blank; pressing
    // Next again keeps 3.
    if (historyIndex < history.size()) historyIndex++;
    if (historyIndex < history.size()) {
      statementText.setText((String) history.elementAt(historyIndex));
    } else {
      statementText.setText("");
    }
    updatePreviousButton();
  }

  //-------------------------------------------------------------------------------------------------------------------
  void previousStatement(ActionEvent e) {
    // From the blank slot past the end, Previous returns to the last entry; at index 0 nothing
    // changes.
    if (historyIndex > 0) {
      historyIndex--;
      statementText.setText((String) history.elementAt(historyIndex));
      updatePreviousButton();
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  void execute(ActionEvent e) {
    // Ignored without an open database; blank or whitespace-only text is neither stored nor run.
    if (database != null && database.isOpen()) {
      // Get the text statement.
      String statement = statementText.getText();
      if (statement != null && statement.trim().toLowerCase().length() > 0) {
        // Stored before running, so a statement that fails is still kept in history.
        addToHistory(statement);
        runSql(statement, true);
      }
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  boolean runSql(String statement, boolean allowSelect) {
    // Returns true when the statement ran without an exception. Only text starting with "select "
    // in any case, with no leading blanks, and with allowSelect true runs as a query; a newline
    // after select also sends it down the DDL/DML path.
    boolean exceptionOccurred = false;
    // Hidden first so that a DDL or DML statement, or a failed query, leaves no earlier result
    // grid on screen.
    resultPanel.setVisible(false);

    // Let's see if it is a query
    if (statement.toLowerCase().startsWith("select ") && allowSelect) {
      // It's a query.
      QueryDataSet q = new QueryDataSet();
      // The transaction preference is applied again on every query, so a change to it takes effect
      // at the next run.
      database.setUseTransactions(Preferences.getUseTransactions());

      try {
        q.setMetaDataUpdate(Preferences.getLiveQuery() ? 31 : 0);
        q.setQuery(new QueryDescriptor(database, statement, null, true, Preferences.getLoadOption()));
        q.executeQuery();
        resultPanel.setVisible(true);
        // The split pane gave the hidden panel no room; statement and results share the height.
        setDividerLocation(0.5);
        // Binding the grid and toolbar to the new dataset replaces whatever the previous query
        // showed.
        table.setDataSet(q);
        navToolBar.setDataSet(q);
      } catch (Exception ex) {
        // Exit is turned off on the shared handler instance before the exception is reported with
        // this panel as parent.
        DBExceptionHandler.getInstance().setAllowExit(false);
        DBExceptionHandler.handleException(null, this, ex, true);
        // Makes the method return false, which is what stops executeFile at this statement.
        exceptionOccurred = true;
      }
    } else {
      // This is DDL or DML
      try {
        database.executeStatement(statement);
      } catch (Exception ex) {
        DBExceptionHandler.getInstance().setAllowExit(false);
        DBExceptionHandler.handleException(null, this, ex, true);
        exceptionOccurred = true;
      }
    }
    return !exceptionOccurred;
  }

  //===================================================================================================================
  // UI methods

  //-------------------------------------------------------------------------------------------------------------------
  private void buildLayout() throws Exception {
    // Requires every component to exist already, which the constructor ensures; it arranges them
    // and attaches the listeners once.
    statementBorder = new TitledBorder("");
    fileBorder = new TitledBorder("");

    this.setOrientation(JSplitPane.VERTICAL_SPLIT);
    this.setTopComponent(topPanel);
    this.setBottomComponent(resultPanel);

    // Disabled until a database is set
    topPanel.setEnabled(false);
    // Zero minimum sizes let the divider move all the way to either edge, since JSplitPane will
    // not shrink a side below its minimum size.
    table.setMinimumSize(new Dimension(0, 0));
    topPanel.setMinimumSize(new Dimension(0, 0));
    topPanel.setLayout(mainLayout);
    buttonPanel.setLayout(buttonLayout);
    executeButton.setText(Res.bundle.getString(1));
    executeButton.setMnemonic('x');
    previousButton.setMnemonic('P');
    previousButton.setText(Res.bundle.getString(2));
    nextButton.setMnemonic('N');
    nextButton.setText(Res.bundle.getString(3));
    statementPanel.setLayout(statementLayout);

    // Initiailize the statement text
    historyIndex = history.size() - 1;
    if (historyIndex >= 0) {
      statementText.setText(history.elementAt(historyIndex).toString());
    }

    statementPanel.setBorder(statementBorder);
    filePanel.setBorder(fileBorder);
    filePanel.setLayout(fileLayout);
    statementBorder.setTitle(Res.bundle.getString(4));
    fileBorder.setTitle(Res.bundle.getString(5));
    browseButton.setText(Res.bundle.getString(6));
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new BrowseListener(this));
    executeFileButton.setMnemonic('E');
    executeFileButton.setText(Res.bundle.getString(1));
    executeFileButton.addActionListener(new ExecuteFileListener(this));
    // Labels
    statementLabel.setText(Res.bundle.getString(7));
    fileNameLabel.setText(Res.bundle.getString(8));
    // Component tree on this component
    topPanel.add(statementPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    topPanel.add(filePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // Statement panel
    textScrollPane.getViewport().add(statementText, null);
    statementPanel.add(statementLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    statementPanel.add(textScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    // The button panel sits in column 1 beside the text area and stretches only vertically.
    statementPanel.add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 5), 0, 0));
    navToolBar.setFloatable(false);
    // Add the result panel
    resultPanel.setLayout(resultLayout);
    resultPanel.add(navToolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    resultPanel.add(tableScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    tableScrollPane.getViewport().add(table);
    // Execute Buttons
    buttonPanel.add(executeButton, new GridBagConstraints(19, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    buttonPanel.add(previousButton, new GridBagConstraints(19, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    buttonPanel.add(nextButton, new GridBagConstraints(19, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    // File panel
    filePanel.add(fileNameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    filePanel.add(fileNameField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    filePanel.add(browseButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    filePanel.add(executeFileButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    // The result panel stays hidden until runSql shows a query's rows.
    resultPanel.setVisible(false);
    // Previous
    previousButton.addActionListener(new PreviousListener(this));
    // Next button
    nextButton.addActionListener(new NextListener(this));
    // Add listener to the button
    executeButton.addActionListener(new ExecuteListener(this));
    // Update previous button
    updatePreviousButton();
    // Finish
    topPanel.validate();
  }

  //===================================================================================================================
  // Implementation of the ViewerHints Interface

  // Provide a sensible default.
  public String getTabText() {
    // Returns the string at index 0 as the tab title.
    return Res.bundle.getString(0);
  }

  //-------------------------------------------------------------------------------------------------------------------
  public void setDatabase(Database aDatabase) {
    // Setting the same database again changes nothing. Otherwise the single listener moves from
    // the old database to the new one, so closing the old connection no longer clears this panel;
    // passing null detaches it and disables the top panel.
    if (aDatabase != database) {
      if (connectionListener == null) {
        connectionListener = new ConnectionClosedListener(this);
      }
      // Detach the listener from the previous database.
      if (database != null) {
        database.removeConnectionUpdateListener(connectionListener);
      }
      database = aDatabase;
      if (database != null) {
        database.addConnectionUpdateListener(connectionListener);
      }
      // Enabled only while a database is set
      topPanel.setEnabled(database != null);
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  public SqlBean() {
    // Every component is created before buildLayout runs, since it uses them all; an exception
    // from buildLayout is only printed, leaving the panel partly arranged.
    topPanel = new JPanel();
    textScrollPane = new JScrollPane();
    table = new JdbTable();
    tableScrollPane = new TableScrollPane();
    resultPanel = new JPanel();
    resultLayout = new GridBagLayout();
    borderLayout = new BorderLayout();
    executeButton = new JButton();
    previousButton = new JButton();
    nextButton = new JButton();
    navToolBar = new JdbNavToolBar();
    buttonPanel = new JPanel();
    buttonLayout = new GridBagLayout();
    statementLayout = new GridBagLayout();
    statementPanel = new JPanel();
    mainLayout = new GridBagLayout();
    filePanel = new JPanel();
    fileLayout = new GridBagLayout();
    fileNameField = new JTextField();
    browseButton = new JButton();
    executeFileButton = new JButton();
    statementLabel = new JLabel();
    fileNameLabel = new JLabel();
    try {
      buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
