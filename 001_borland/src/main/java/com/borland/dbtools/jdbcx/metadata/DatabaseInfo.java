package com.borland.dbtools.jdbcx.metadata;

import com.borland.datastore.sql.SqlDialect;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.DBUtilities;
import com.borland.dbtools.jdbcx.common.MakeSqlDialect;
import com.borland.dbtools.jdbcx.common.Passwords;
import com.borland.dbtools.jdbcx.common.Preferences;
import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.sql.DatabaseMetaData;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Class which holds all of the metadata for a database.  Contained inside a DatabaseInfo are
 * references to all the objects (tables, groups, keys, etc.) that are associated with the
 * database.
 */
public class DatabaseInfo implements GetDatabase, RefreshMetaData, DataEdit, StatusMessage {

  JDBCExplorerMetaData metaData;

  String statusMessage = null;
  String driver;
  String userName;
  /**
   * Kept in step with url by setURL and the constructors, e.g. "jdbc:odbc:x" gives "odbc:x".
   */
  String databaseName;   //everything other than the prefix: jdbc part of the url
  String url;
  ProcedureGroupInfo procedureGroupInfo = new ProcedureGroupInfo(this);
  TableGroupInfo[] tableGroups = new TableGroupInfo[0];
  TableInfo[] tables = new TableInfo[0];
  String databaseProductVersion = "";
  String databaseProductName = "";
  String driverVersion = "";
  String identifierQuoteString = null;
  private String alias = null; //display name
  Properties extendedProperties;

  boolean dirty = false;
  boolean newDatabase = false;
  boolean useExtendedProperties = false;

  private boolean loaded = false;
  private Database database;
  private SqlDialect sqlDialect = null;

  //values saved by beginEdit and restored by rollbackEdit
  String savedUrl = "";
  String savedDriver = "";
  String savedUserName = "";
  Properties savedExtendedProperties = null;
  boolean savedUseExtendedProperties;

  /**
   * Drops every loaded table, group and procedure and marks the database unloaded, so the next
   * load starts from empty arrays.
   */
  void resetTables() {
    tables = new TableInfo[0];
    tableGroups = new TableGroupInfo[0];
    procedureGroupInfo = new ProcedureGroupInfo(this);
    setLoaded(false);
  }

  /**
   * Closes any open connection when the object is collected.
   */
  protected void finalize() {
    closeDatabase();
  }

  /**
   * Returns the text between the first and second colon, e.g. "jdbc:odbc:mydb" gives "odbc"; gives
   * "" for a null url or one with fewer than two colons.
   */
  String getUrlSegment() {
    String theUrl = "";
    String url = getURL();
    if (null != url) {
      int colonPos = url.indexOf(':');
      if (!(-1 == colonPos || url.length() <= (colonPos + 1))) {
        int colonPos2 = url.indexOf(':', colonPos+1);
        if (-1 != colonPos2) {
          theUrl = url.substring(colonPos + 1, colonPos2);
        }
      }
    }
    return theUrl;
  }


  /**
   * accessor to metadata for this database
   */
  public JDBCExplorerMetaData getJDBCExplorerMetaData() {
    return metaData;
  }

  /**
   * compare one DatabaseInfo with another and return true if they look like they
   * describe the same database
   */
  public boolean equals(DatabaseInfo info) {
    boolean b = (info.getDatabaseName().equals(getDatabaseName())) &&
                (info.getDriver().equals(getDriver())) &&
                (info.getUserName().equals(getUserName()));
    return b;
  }

  /**
   * if there is a table which has the specified name, schema, and catalog, then return it.
   * Otherwise return null.  The schema and/or catalog may be empty strings if they
   * are not used.
   */
  public TableInfo getTableInfo(String tableName, String schema, String catalog) {
    TableInfo theTable = null;
    // The first match in insertion order wins; a found table that is not yet loaded starts loading
    // before it is returned.
    for (int i = 0; i < tables.length; ++i) {
      TableInfo t = tables[i];
      if (tableName.equals(t.getTableName())) {
        if ((schema.length() == 0) || (schema.equals(t.getSchema()))) {
          if ((catalog.length() == 0) || (catalog.equals(t.getCatalog()))) {
            theTable = t;
            if (!theTable.isLoaded())
              theTable.startLoading();
            break;
          }
        }
      }
    }
    return theTable;
  }

  /**
   * if there is a table which has the specified name, then return it.  Otherwise
   * return null
   */
  public TableInfo getTableInfo(String tableName) {
    TableInfo theTable = null;
    for (int i = 0; i < tables.length; ++i) {
      if (tableName.equals(tables[i].getTableName())) {
        theTable = tables[i];
        if (!theTable.isLoaded())
          theTable.startLoading();
        break;
      }
    }
    return theTable;
  }

  /**
   * Compares by identity, not by equals.
   */
  boolean containsTableGroup(TableGroupInfo info) {
    boolean contains = false;
    for (int i = 0; i < tableGroups.length; ++i) {
      if (info == tableGroups[i]) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  /**
   * The same group object is never added twice; each add copies the array, so n adds cost O(n²).
   */
  public void addTableGroup(TableGroupInfo info) {
    if (!containsTableGroup(info)) {
      TableGroupInfo[] newArray = new TableGroupInfo[tableGroups.length + 1];
      for (int i = 0; i < newArray.length - 1; ++i)
        newArray[i] = tableGroups[i];
      newArray[newArray.length - 1] = info;
      tableGroups = newArray;
    }
  }

  /**
   * Duplicates are not checked; each add copies the whole array.
   */
  public void addTable(TableInfo info) {
    TableInfo[] newArray = new TableInfo[tables.length + 1];
    for (int i = 0; i < newArray.length - 1; ++i)
      newArray[i] = tables[i];
    newArray[newArray.length - 1] = info;
    tables = newArray;
  }


  public void setMixedCaseQuotedIdentifiers(boolean mixedCaseQuotedIdentifiers) {
    this.mixedCaseQuotedIdentifiers = mixedCaseQuotedIdentifiers;
  }

  boolean mixedCaseQuotedIdentifiers;

  public boolean getMixedCaseQuotedIdentifiers() {
    return mixedCaseQuotedIdentifiers;
  }


  public void setDriverVersion(String driverVersion) {
    this.driverVersion = driverVersion;
  }

  public String getDriverVersion() {
    return driverVersion;
  }


  public void setDatabaseProductName(String databaseProductName) {
    this.databaseProductName = databaseProductName;
  }

  public String getDatabaseProductName() {
    return databaseProductName;
  }


  public void setDatabaseProductVersion(String databaseProductVersion) {
    this.databaseProductVersion = databaseProductVersion;
  }

  public String getDatabaseProductVersion() {
    return databaseProductVersion;
  }


  public ProcedureGroupInfo getProcedureGroupInfo() {
    return procedureGroupInfo;
  }

  public TableGroupInfo[] getTableGroups() {
    return tableGroups;
  }

  public TableInfo[] getTables() {
    return tables;
  }

  public void setIdentifierQuoteString(String identifierQuoteString) {
    this.identifierQuoteString = identifierQuoteString;
  }

  public String getIdentifierQuoteString() {
    return identifierQuoteString;
  }


/*******************************************************************************************/
// - Start of connection methods
  /**
   * closes the Database connection
   */
  public boolean closeDatabase() {
    boolean result = true;
    if (isOpen()) {
      // A failure on close is ignored, so the tables and product info are still reset.
      try {
        database.closeConnection();
      } catch (DataSetException ex) {
      }
      resetTables();
      setDatabaseProductVersion("");
      setDatabaseProductName("");
      setDriverVersion("");
      result = true;
    }
    return result;
  }

  public Database getDatabase() {
    return database;
  }

  public void openConnection() throws DataSetException {
    database.openConnection();
  }

  public DatabaseMetaData getMetaData() throws DataSetException {
    return database.getMetaData();
  }

  public boolean isOpen() {
    return database.isOpen();
  }

  /**
   * If password is null, the remembered user name and password are used if they exist,
   * otherwise the user is prompted.
   * @see #setExtendedProperties
   * @see #getExtendedProperties
   * <p>
   * @param password if not null, it is used together with userNameParam (when that is not null)
   * @return true if the database is open afterwards
   */
  public boolean openDatabase(Component parentFrame, String userNameParam, String password, Properties props, Component compositeFrame) {
    if (isOpen())
      closeDatabase();

    // Replaces the previous connection descriptor, so no driver, URL or password from an earlier
    // open carries over.
    try {
      database.setConnection(new ConnectionDescriptor(""));
    } catch (Exception e) {}

    database.getConnection().setUserName(getUserName());
    // These properties apply only until the extended properties replace them below.
    database.getConnection().setProperties(props);


    boolean okToConnect = false;

    //get user name, password for the database . If null,
    //use options, and prompt the user at that point, if necessary
    String[] dbPasswords = null;

    // Order of precedence: explicit password, then a saved user and password for this URL, then a
    // prompt; a cancelled prompt leaves okToConnect false and nothing is opened.
    if (null != password) {
      okToConnect = true;
      database.getConnection().setPassword(password);
      if (null != userNameParam) {
        database.getConnection().setUserName(userNameParam);
      }
    }
    else {

      if (Preferences.getRememberPasswords() && null != getURL() && null !=
          (dbPasswords = Passwords.getUserAndPassword(getURL()))) {
        //password already saved
        database.getConnection().setUserName(dbPasswords[0]);
        database.getConnection().setPassword(dbPasswords[1]);
        okToConnect = true;
      }
      else {
        //prompt for user name and password
        if (CredentialsPrompt.invoke(parentFrame, Res.bundle.format(
            8, getUrlWithoutPrefix()),
                                     database, compositeFrame)) {
          okToConnect = true;
        }
      }
    }

    if (okToConnect) {
      try {
        if (isITSUrl()) {
          initItsOrb();
          String itsDriver = getDriver();
          database.getConnection().setDriver(itsDriver);
        } else {
          database.getConnection().setDriver(getDriver());
        }

        database.getConnection().setConnectionURL(getURL());
        database.getConnection().setPromptPassword(false);
        if (getUseExtendedProperties() && getExtendedProperties() != null)
          database.getConnection().setProperties(getExtendedProperties());

        loadDatabase(parentFrame, compositeFrame);

        // With remembering off, every saved password is removed, not only the one for this URL.
        if (Preferences.getRememberPasswords()) {
//save username, password for this URL for future attempts
          Passwords.save(getURL(), database.getConnection().getUserName(),
                         database.getConnection().getPassword());
        } else {
          Passwords.removeAll(); //forget saved passwords
        }
      } catch (Throwable ex) {
        DBExceptionHandler.handleException(null, parentFrame, ex, true);
        try {
          if (isOpen())
            database.closeConnection();
        } catch (Exception ex2) {}
      }
    }
    return isOpen();
  }

  /**
   * called by openDatabase; with a compositeFrame the connect and load runs in a status dialog
   */
  public void loadDatabase(Component parentFrame, Component compositeFrame) throws
      Exception {
    if (null != compositeFrame) {
      ConnectAndLoadStatusDialog cDlg = null;
      Frame frame = DBUtilities.getFrame(parentFrame);
      if (null != frame)
        cDlg = new ConnectAndLoadStatusDialog(frame, this);
      else {
        Dialog dlg = DBUtilities.getDialog(parentFrame);
        if (null != dlg)
          cDlg = new ConnectAndLoadStatusDialog(dlg, this);
        else
          throw new Exception("");
      }
      cDlg.setLocationRelativeTo(compositeFrame);
      cDlg.show();
      String errorMessage = cDlg.getErrorMessage();
      boolean connectAborted = cDlg.isCanceled();
      cDlg.shutDown();
      if (connectAborted) {
        throw new Exception((String) null);
      } else if (errorMessage != null) {
        if (null != cDlg.getError()) {
          throw cDlg.getError();
        } else {
          throw new Exception(errorMessage);
        }
      }

    } else {
      if (!isOpen())
        database.openConnection();
      Thread loadThread = new LoadDatabase(this);
      loadThread.start();
      // Blocks until the loader thread finishes, so the metadata below is read after loading.
      loadThread.join();
    }

    DatabaseMetaData dmd = database.getMetaData();
    setIdentifierQuoteString(dmd.getIdentifierQuoteString());
    setDatabaseProductVersion(dmd.getDatabaseProductVersion());
    setDatabaseProductName(dmd.getDatabaseProductName());
    setDriverVersion(dmd.getDriverVersion());
    setMixedCaseQuotedIdentifiers(dmd.supportsMixedCaseQuotedIdentifiers());
  }


  /**
   * Also recomputes databaseName, which equals and the registry depend on.
   */
  public void setURL(String url) {
    this.url = url;
    databaseName = getUrlWithoutPrefix();
  }

  public String getURL() {
    return url;
  }


  /**
   * returns the status message if one is set, otherwise the alias if one is set,
   * otherwise the database name.
   */
  public String toString() {
    return (statusMessage == null ? (alias == null ? getDatabaseName() : alias) : statusMessage);
  }

///////////////////////////////
  /**
   * removes the status message, so toString shows the name again
   */

  public void clearStatusMessage() {
    statusMessage = null;
  }

  /**
   * sets a status message which toString shows instead of the name
   */

  public void setStatusMessage(String parentText) {
    statusMessage = parentText;
  }


/////////////////////////////
  public String getStringifiedExtendedProperties() {
    String outputString = "";
    if (null != getExtendedProperties()) {
      boolean isFirst = true;
      Enumeration enum1 = getExtendedProperties().propertyNames();
      while (enum1.hasMoreElements()) {
        if (isFirst)
          isFirst = false;
        else
          outputString += ",";

        String pName = (String) enum1.nextElement();
        outputString += pName + "=" + getExtendedProperties().getProperty(
            pName);
      }
    }

    return outputString;
  }

  /**
   * Each pair is split at its first '=', e.g. "a=1,b=2" (as written by
   * getStringifiedExtendedProperties) or "a=1,b=2," gives a=1 and b=2;
   * parsing stops at the first pair with no '='. Null or empty input gives an empty Properties,
   * never null.
   */
  public void setExtendedProperties(String sProps) {
    Properties props = new Properties();
    if (null != sProps && sProps.length() > 0) {
      if (!sProps.endsWith(","))
        sProps += ",";
      int marker = sProps.indexOf(',');

      while (marker != -1) {
        String pair = sProps.substring(0, marker);
        int equalsPos = pair.indexOf('=');
        if (-1 == equalsPos)
          break;
        String keyStr = pair.substring(0, equalsPos);
        String valueStr = pair.substring(equalsPos + 1);
        props.put(keyStr, valueStr);
        sProps = sProps.substring(marker + 1);
        marker = sProps.indexOf(',');
      }

    }
    setExtendedProperties(props);
  }

  public void setExtendedProperties(Properties props) {
    this.extendedProperties = props;
  }

  public Properties getExtendedProperties() {
    return extendedProperties;
  }


  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  public void setDriver(String driver) {
    this.driver = driver;
  }

  public String getDriver() {
    return driver;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  /**
   * the "database name" is the url without the "jdbc:" prefix.  Together with the
   * driver and the user name it identifies a database (see equals).
   */
  public String getDatabaseName() {
    return databaseName;
  }


  public boolean isOKToRefresh() {
    return isOpen();
  }

  /**
   * Does nothing while closed. The load runs on its own thread but is joined, so it has finished
   * on return; an interrupt is ignored.
   */
  public void refresh() {
    if (isOpen()) {
      resetTables();
      Thread loadThread = new LoadDatabase(this);
      loadThread.start();
      try {
        loadThread.join();
      } catch (Exception e) {}
    }
  }

  void commitToRegistry() {

    // Copy the edited values first, because restoreSavedValues overwrites them.
    String tempUrl = getURL();
    String tempDriver = getDriver();
    String tempUserName = getUserName();
    Properties tempXP = getExtendedProperties();
    boolean tempUseXP = getUseExtendedProperties();

    //drop the registry entry under the old values, then add it again with the new ones
    restoreSavedValues();

    DatabaseRegistry.dropDatabase(this);

    setURL(tempUrl);
    setDriver(tempDriver);
    setUserName(tempUserName);
    databaseName = getUrlWithoutPrefix();
    setExtendedProperties(tempXP);
    setUseExtendedProperties(tempUseXP);

    DatabaseRegistry.addDatabase(this);
  }

  void restoreSavedValues() {
    setURL(savedUrl);
    setDriver(savedDriver);
    setUserName(savedUserName);
    setUseExtendedProperties(savedUseExtendedProperties);
    setExtendedProperties(savedExtendedProperties);
  }

  void saveCurrentValues() {
    savedUrl = getURL();
    savedDriver = getDriver();
    savedUserName = getUserName();
    savedUseExtendedProperties = getUseExtendedProperties();
    // A clone, so changes made in place to the live Properties during the edit do not alter the
    // snapshot.
    savedExtendedProperties = (getExtendedProperties() == null ? null :
                               (Properties)
                               getExtendedProperties().clone());
  }

////////////////////////////////////////////////
  public void startEditingNewDatabase() {
    beginEdit();
    setNew(true);
  }

  public boolean getUseExtendedProperties() {
    return useExtendedProperties;
  }

  public void setUseExtendedProperties(boolean b) {
    useExtendedProperties = b;
  }

  /**
   * setNew(true) also marks the object dirty, and setDirty(false) also clears the new flag;
   * neither call cycles back, so there is no recursion.
   */
  public void setNew(boolean bNew) {
    newDatabase = bNew;
    if (newDatabase)
      setDirty(newDatabase);
  }

  public boolean isNew() {
    return newDatabase;
  }

  public void setDirty(boolean bDirty) {
    dirty = bDirty;
    if (!dirty)
      setNew(dirty);
  };

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Does nothing unless an edit was begun.
   */
  public void rollbackEdit() {
    if (isDirty()) {
      restoreSavedValues();
      setDirty(false);
    }
  };

  public void commitEdit() {
    if (isDirty()) {
      commitToRegistry();
      setDirty(false);
    }
  };

  public void beginEdit() {
    if (!isDirty()) {
      saveCurrentValues();
      setDirty(true);
    }
  };



  ///////////////////////////////////////////////////////////////////////

  public SqlDialect getSqlDialect() {
    // Built once, on the first call while the connection is open, and kept after close; null if
    // never opened.
    if (null == sqlDialect && isOpen()) {
      sqlDialect = MakeSqlDialect.getSqlDialect(getDatabase());
    }
    return sqlDialect;
  }

  //////////////////////
  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Determine if the current JDBC connection uses the DataGateway local or remote
   * driver to connect to Paradox or dBASE tables.
   * @return true if the product is paradox or dbase over data gateway
   */
  public boolean isDataGatewayParadoxOrDbase() {
    return isDataGatewayParadoxOrDbase(getDriver(),
                                       getDatabaseProductName());
  }


/*******************************************************************************************/

  public static boolean isWebLogicDriver(String drvr) {
    return (-1 != drvr.indexOf(webLogicDriverClass));
  }

  /**
   * driver and productName must be non-null; the driver is matched as a substring, the product
   * name exactly and case-sensitively.
   */
  public static boolean isDataGatewayParadoxOrDbase(String driver, String productName) {
    boolean isType = false;
    if (driver.indexOf(DatabaseInfo.localDriverClass) != -1 ||
        driver.indexOf(DatabaseInfo.remoteDriverClass) != -1)
      isType = (productName.equals("DBASE") || productName.equals("PARADOX"));
    return isType;
  }

  public boolean isInterbaseDatabase() {
    return (getDatabaseProductName().equals("InterBase"));
  }

  /**
   * Is this an ODBC driver
   * @return true only if the driver is the jdbc/odbc bridge driver
   */
  public static boolean isODBCDriver(String driver) {
    return (driver.indexOf(odbcDriverClass) != -1);
  }

  public static boolean isITSUrl(String url) {
    boolean isits = false;
    if (null != url && url.startsWith(itsUrlPrefix)) {
      isits = true;
    }
    return isits;
  }

/**
 * @return true if the URL has the ITS prefix
 */
  public boolean isITSUrl() {
    return (isITSUrl(getURL()));
  }

  static String urlPrefix = "jdbc:";

  static String itsUrlPrefix = "jdbc:mivotro:its_direct:";


  String getUrlWithoutPrefix() {
    String aUrl = "";
    if (null != url) {
      aUrl = url;
      // A url of exactly "jdbc:" is returned unchanged rather than as "".
      if (aUrl.startsWith(urlPrefix) && aUrl.length() > urlPrefix.length()) {
        aUrl = aUrl.substring(urlPrefix.length());
      }
    }
    return aUrl;
  }

  /**
   * Requires a non-null url and driver. The url is cut by the length of "jdbc:", e.g.
   * "jdbc:odbc:x" becomes "jdbc:mivotro:its_direct:odbc:x"; the ITS driver class is appended after
   * ';' only when not already listed.
   */
  public void makeITSUrl() {
    if (!isITSUrl()) {
      String nuUrl = itsUrlPrefix + getURL().substring(urlPrefix.length());
      setURL(nuUrl);
      if (!(-1 != getDriver().indexOf(itsDriverClass))) {
        String nuDriver = getDriver() + ";" + itsDriverClass;
        setDriver(nuDriver);
      }
    }
  }

  static String tutorialUrl = "jdbc:odbc:dataset tutorial";

  public static boolean isIncompleteDatabaseTutorial(DatabaseInfo dbInfo) {
    boolean incompleteJBDataSet = false;
    if (dbInfo.getURL().equals(tutorialUrl)) {
    }
    return incompleteJBDataSet;
  }

  public DatabaseInfo getDatabaseInfo() {
    return this;
  }

  static String itsDriverClass = "com.borland.its.jdbcDirect.MivotroDriver";
//DataGateway local driver
  static String localDriverClass = "borland.jdbc.Bridge.LocalDriver";
//DataGateway remote driver
  static String remoteDriverClass = "borland.jdbc.Broker.RemoteDriver";
  static String odbcDriverClass = "sun.jdbc.odbc.JdbcOdbcDriver";
//WebLogic SQL Server driver
  static String webLogicDriverClass = "weblogic.jdbc.mssqlserver4.Driver";

  public static void initItsOrb() {
    MakeSqlDialect.initItsOrb();
  }

  public static DatabaseInfo getSampleDatabaseInfo() {
    DatabaseInfo dbi = null;

    dbi = new DatabaseInfo(Res.bundle.getString(7), "", "", new Properties());
    return dbi;
  }

  /**
   * Without a connection, driver, user name and url stay null and databaseName is "".
   */
  public DatabaseInfo(Database database, String alias) {
    this.database = database;

    if (database.getConnection() != null) {
      driver = database.getConnection().getDriver();
      userName = database.getConnection().getUserName();
      url = database.getConnection().getConnectionURL();
      extendedProperties = database.getConnection().getProperties();

    }
    databaseName = getUrlWithoutPrefix();
    metaData = new JDBCMetaData(this);
    this.alias = alias;
  }

  /**
   * The copy gets its own new Database but shares the same Properties object as info.
   */
  public DatabaseInfo(DatabaseInfo info) {
    this(info.getURL(), info.getDriver(),
         info.getUserName(), info.getExtendedProperties());
  }

  public DatabaseInfo(String url, String driver, String userName,
                      Properties props) {
    this.driver = driver;
    this.userName = userName;
    this.url = url;
    this.extendedProperties = props;
    databaseName = getUrlWithoutPrefix();
    database = new Database();
    metaData = new JDBCMetaData(this);
  }


}
