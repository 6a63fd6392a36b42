/*
 * Stand-in for an outside library that can't be had (the license library,
 * com.borland.datastore.info): written from this project's callers, not from the library's source.
 * It refuses every license key; it has no key format and no way to accept one.
 */
package com.borland.datastore.info;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The license file: plain java.util.Properties text holding the values callers set (Name, Company,
 * TimeStamp). Nothing in the file is read as a key, so the store holds no keys and gets none.
 */
public class InfoStore implements Info {
    private static final Key[] NO_KEYS = new Key[0];

    private File file;
    private Properties values = new Properties();

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** Replaces the values with the file's; a missing file throws FileNotFoundException. */
    public void read() throws IOException {
        Properties read = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            read.load(in);
        } finally {
            in.close();
        }
        values = read;
    }

    public void write() throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            values.store(out, null);
        } finally {
            out.close();
        }
    }

    public void clear() {
        values.clear();
    }

    public String getValue(String name) {
        return values.getProperty(name);
    }

    public void setValue(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.setProperty(name, value);
        }
    }

    public Key[] getKeys() {
        return NO_KEYS;
    }

    public Key[] getKeys(int productId) {
        return NO_KEYS;
    }

    /** Every serial number and key pair is refused: the answer is always null (not valid). */
    public Key getKey(String serialNumber, String key) {
        return null;
    }

    /** The store holds no keys, so there is none to remove. */
    public void removeKey(String key) {
    }
}
