/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.io.Serializable;
import java.util.Locale;

/**
 * The order of a data set: key column names, which keys descend, and options. Option bits (kept
 * in store files, so they never change): 0x1 case-insensitive, 0x2 unique, 0xE primary (holds
 * unique), 0x10 the whole index is read backwards (isDescending(), also when every key descends), 0x20 rows with equal keys keep
 * the order they were inserted in. A descriptor may also name an index only, with no keys.
 */
public class SortDescriptor implements Serializable {
    private static final int CASE_INSENSITIVE = 0x1;
    private static final int UNIQUE = 0x2;
    private static final int DESCENDING = 0x10;
    private static final int SORT_AS_INSERTED = 0x20;

    private final String indexName;
    private final String[] keys;
    private final boolean[] descending;
    private final String localeName;
    private final int options;

    public SortDescriptor(String[] keys) {
        this(null, keys, null, null, 0);
    }

    public SortDescriptor(String indexName, String[] keys, boolean[] descending, boolean caseInsensitive,
            boolean unique, String localeName) {
        this(indexName, keys, descending, localeName, (caseInsensitive ? CASE_INSENSITIVE : 0) | (unique ? UNIQUE : 0));
    }

    public SortDescriptor(String indexName, String[] keys, boolean[] descending, String localeName, int options) {
        this.indexName = indexName;
        this.keys = keys == null ? null : (String[]) keys.clone();
        this.descending = descending == null ? null : (boolean[]) descending.clone();
        this.localeName = localeName;
        this.options = options;
    }

    public String getIndexName() {
        return indexName;
    }

    /** May be null. */
    public String[] getKeys() {
        return keys;
    }

    public int keyCount() {
        return keys == null ? 0 : keys.length;
    }

    public boolean[] getDescending() {
        return descending;
    }

    public boolean isDescending(int key) {
        return descending != null && key >= 0 && key < descending.length && descending[key];
    }

    /** Whether the whole index is read backwards: option 0x10, or every key descends. */
    public boolean isDescending() {
        if ((options & DESCENDING) != 0) {
            return true;
        }
        for (int i = 0; i < keyCount(); i++) {
            if (!isDescending(i)) {
                return false;
            }
        }
        return keyCount() > 0;
    }

    public boolean isCaseInsensitive() {
        return (options & CASE_INSENSITIVE) != 0;
    }

    public boolean isUnique() {
        return (options & UNIQUE) != 0;
    }

    public boolean isSortAsInserted() {
        return (options & SORT_AS_INSERTED) != 0;
    }

    public int getOptions() {
        return options;
    }

    public String getLocaleName() {
        return localeName;
    }

    /** The locale named like "en_US", or null when there is no name. */
    public Locale getLocale() {
        if (localeName == null) {
            return null;
        }
        String[] parts = localeName.split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    /**
     * Same index name, keys (ignoring case, as column names), descending flags, options, and
     * locale name; a missing locale name matches any, because stores fill in the default.
     */
    public boolean equals(Object other) {
        if (!(other instanceof SortDescriptor)) {
            return false;
        }
        SortDescriptor sort = (SortDescriptor) other;
        if (options != sort.options || keyCount() != sort.keyCount()
                || (indexName == null ? sort.indexName != null : !indexName.equalsIgnoreCase(sort.indexName))
                || localeName != null && sort.localeName != null && !localeName.equalsIgnoreCase(sort.localeName)) {
            return false;
        }
        for (int i = 0; i < keyCount(); i++) {
            if (!keys[i].equalsIgnoreCase(sort.keys[i]) || isDescending(i) != sort.isDescending(i)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        return keyCount() * 31 + options + (indexName == null ? 0 : indexName.toUpperCase(Locale.ENGLISH).hashCode());
    }
}
