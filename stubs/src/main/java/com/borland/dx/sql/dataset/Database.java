/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.dataset): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.dataset;

import com.borland.dx.dataset.DataSetException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * One JDBC connection, made from a ConnectionDescriptor through java.sql.DriverManager. The
 * descriptor is read when the connection opens, so changes to it apply to the next open.
 * getMetaData, executeStatement and the QueryDataSets that use this Database open the connection
 * when it is closed. JDBC errors come as DataSetExceptions with the driver's message.
 */
public class Database {
    /** Error codes of this package. */
    static final int SQL_ERROR = 50;
    static final int NO_URL = 51;
    static final int NOT_RESOLVABLE = 52;
    static final int ROW_CHANGED = 53;

    private ConnectionDescriptor descriptor;
    private Connection connection;
    boolean useTransactions = true;
    private final ArrayList listeners = new ArrayList();

    /** Loads the named JDBC driver classes (separated by commas, semicolons or blanks). */
    public static void addDrivers(String driverClassNames) throws DataSetException {
        String[] names = driverClassNames.trim().split("[,;\\s]+");
        for (int i = 0; i < names.length; i++) {
            loadDriver(names[i]);
        }
    }

    private static void loadDriver(String className) throws DataSetException {
        try {
            Class.forName(className);
        } catch (Throwable e) {
            throw new DataSetException(SQL_ERROR, "The JDBC driver " + className + " cannot be loaded: " + e,
                e instanceof Exception ? (Exception) e : null);
        }
    }

    static DataSetException error(SQLException e) {
        return new DataSetException(SQL_ERROR, e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /** The descriptor; null until setConnection. */
    public ConnectionDescriptor getConnection() {
        return descriptor;
    }

    /** Closes an open connection and connects with descriptor from now on. */
    public void setConnection(ConnectionDescriptor descriptor) throws DataSetException {
        closeConnection();
        this.descriptor = descriptor;
    }

    /**
     * Connects to the descriptor's URL, after loading its driver class. The user name (when not
     * empty) and password go to the driver as the properties "user" and "password", unless the
     * descriptor's properties hold them already.
     */
    public void openConnection() throws DataSetException {
        if (connection != null) {
            return;
        }
        String url = descriptor == null ? null : descriptor.getConnectionURL();
        if (url == null || url.length() == 0) {
            throw new DataSetException(NO_URL, "The Database has no connection URL.");
        }
        if (descriptor.getDriver() != null && descriptor.getDriver().trim().length() > 0) {
            loadDriver(descriptor.getDriver().trim());
        }
        Properties info = new Properties();
        if (descriptor.getProperties() != null) {
            info.putAll(descriptor.getProperties());
        }
        if (descriptor.getUserName() != null && descriptor.getUserName().length() > 0 && !info.containsKey("user")) {
            info.put("user", descriptor.getUserName());
        }
        if (descriptor.getPassword() != null && !info.containsKey("password")) {
            info.put("password", descriptor.getPassword());
        }
        try {
            connection = DriverManager.getConnection(url, info);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Closes the connection (if open) and tells the ConnectionUpdateAdapters. */
    public void closeConnection() throws DataSetException {
        if (connection == null) {
            return;
        }
        Connection closing = connection;
        connection = null;
        SQLException failure = null;
        try {
            closing.close();
        } catch (SQLException e) {
            failure = e;
        }
        ConnectionUpdateEvent event = new ConnectionUpdateEvent(this);
        ArrayList told = new ArrayList(listeners);
        for (int i = 0; i < told.size(); i++) {
            ((ConnectionUpdateAdapter) told.get(i)).connectionClosed(event);
        }
        if (failure != null) {
            throw error(failure);
        }
    }

    public boolean isOpen() {
        return connection != null;
    }

    /** The open JDBC connection (opened when closed). */
    Connection jdbcConnection() throws DataSetException {
        openConnection();
        return connection;
    }

    public DatabaseMetaData getMetaData() throws DataSetException {
        try {
            return jdbcConnection().getMetaData();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Runs a statement as it is; answers its update count (0 when it gave a result set). */
    public int executeStatement(String sql) throws DataSetException {
        try {
            Statement statement = jdbcConnection().createStatement();
            try {
                return statement.execute(sql) ? 0 : Math.max(statement.getUpdateCount(), 0);
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Whether QueryDataSet.saveChanges saves all rows in one transaction (the default) or each on its own. */
    public void setUseTransactions(boolean useTransactions) {
        this.useTransactions = useTransactions;
    }

    public void addConnectionUpdateListener(ConnectionUpdateAdapter listener) {
        listeners.add(listener);
    }

    public void removeConnectionUpdateListener(ConnectionUpdateAdapter listener) {
        listeners.remove(listener);
    }
}
