/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.dataset): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.dataset;

import java.util.Properties;

/**
 * What a Database connects with: the JDBC URL, user name, password, driver class and further
 * driver properties. Getters return what was set (null when nothing was). Nothing here prompts
 * for a password; callers ask the user themselves and set it.
 */
public class ConnectionDescriptor {
    private String connectionURL;
    private String userName;
    private String password;
    private boolean promptPassword;
    private String driver;
    private Properties properties;

    public ConnectionDescriptor(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public ConnectionDescriptor(String connectionURL, String userName) {
        this(connectionURL);
        this.userName = userName;
    }

    public ConnectionDescriptor(String connectionURL, String userName, String password, boolean promptPassword,
            String driver, Properties properties) {
        this(connectionURL, userName);
        this.password = password;
        this.promptPassword = promptPassword;
        this.driver = driver;
        this.properties = properties;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPromptPassword(boolean promptPassword) {
        this.promptPassword = promptPassword;
    }

    /** The JDBC driver class, loaded before connecting; null or empty: the drivers already loaded. */
    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /** Further driver properties (the object itself, not a copy), or null. */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
