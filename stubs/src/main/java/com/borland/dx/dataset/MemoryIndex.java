/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.Arrays;
import java.util.Comparator;

/**
 * An index of MemoryData: the ids of the rows it shows, in order of the sort keys and then of
 * the ids (so rows with equal keys keep the order they were added in). MemoryData tells it about
 * every change (refresh); a unique index refuses a second row with the same keys.
 */
class MemoryIndex extends DataIndex {
    private final MemoryData rows;
    private final int[] keys;
    private final boolean[] descending;
    private final boolean caseInsensitive;
    private final RowFilterResponse response = new RowFilterResponse();
    private long[] ids = new long[16];
    private int count;
    private RowVariant[] search;

    MemoryIndex(MemoryData rows, SortDescriptor sort, RowFilterListener filter, int visibleMask, int invisibleMask)
            throws DataSetException {
        super(rows, visibleMask, invisibleMask);
        this.rows = rows;
        descriptor = sort;
        rowFilterListener = filter;
        String[] names = sort == null || sort.getKeys() == null ? new String[0] : sort.getKeys();
        keys = new int[names.length];
        descending = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            keys[i] = rows.dataSet.getColumn(names[i]).getOrdinal();
            descending[i] = sort.isDescending(i) != sort.isDescending();
        }
        caseInsensitive = sort != null && sort.isCaseInsensitive();
        sort();
    }

    private int compareKeys(long a, long b) {
        for (int i = 0; i < keys.length; i++) {
            Variant x = rows.value(a, keys[i]);
            Variant y = rows.value(b, keys[i]);
            int c = caseInsensitive && x.getType() == Variant.STRING && y.getType() == Variant.STRING
                ? String.CASE_INSENSITIVE_ORDER.compare(x.getString(), y.getString()) : x.compareTo(y);
            if (c != 0) {
                return descending[i] ? -c : c;
            }
        }
        return 0;
    }

    private int compare(long a, long b) {
        int c = compareKeys(a, b);
        return c != 0 ? c : a < b ? -1 : a > b ? 1 : 0;
    }

    private boolean accepts(long id) throws DataSetException {
        int status = rows.status(id);
        if ((status & getVisibleMask()) == 0 || (status & getInvisibleMask()) != 0) {
            return false;
        }
        if (rowFilterListener == null) {
            return true;
        }
        InternalRow row = rows.getInternalReadRow(rows.dataSet);
        row.setInternalRow(id);
        response.ignore();
        rowFilterListener.filterRow(row, response);
        return response.canAdd();
    }

    /** Builds the index again from all rows. */
    public void sort() throws DataSetException {
        Long[] found = new Long[rows.getRowCount()];
        int n = 0;
        for (long id = 0; id < found.length; id++) {
            if (accepts(id)) {
                found[n++] = Long.valueOf(id);
            }
        }
        Arrays.sort(found, 0, n, new Comparator() {
            public int compare(Object a, Object b) {
                return MemoryIndex.this.compare(((Long) a).longValue(), ((Long) b).longValue());
            }
        });
        ids = new long[Math.max(16, n)];
        for (int i = 0; i < n; i++) {
            ids[i] = found[i].longValue();
        }
        count = n;
    }

    /** The first position whose row sorts after id. */
    private int insertionPoint(long id) {
        int low = 0;
        int high = count;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (compare(ids[mid], id) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /** Takes the row out and puts it back where it belongs now, if it is shown. */
    void refresh(long id) throws DataSetException {
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == id) {
                System.arraycopy(ids, i + 1, ids, i, count - i - 1);
                count--;
                break;
            }
        }
        if (!accepts(id)) {
            return;
        }
        int position = insertionPoint(id);
        if (descriptor != null && descriptor.isUnique()
                && (position > 0 && compareKeys(ids[position - 1], id) == 0
                    || position < count && compareKeys(ids[position], id) == 0)) {
            ValidationException.duplicateKey(rows.dataSet, descriptor);
        }
        if (count == ids.length) {
            ids = Arrays.copyOf(ids, count * 2);
        }
        System.arraycopy(ids, position, ids, position + 1, count - position);
        ids[position] = id;
        count++;
    }

    public int lastRow() {
        return count - 1;
    }

    public long internalRow(int position) throws DataSetException {
        if (position < 0 || position >= count) {
            throw new DataSetException(DataSetException.NO_CURRENT_ROW, "There is no row " + position + ".");
        }
        return ids[position];
    }

    /** The position of the row, or of the place it would have, with getInternalRow() -1 then. */
    public int findClosest(long id) {
        int position = insertionPoint(id) - 1;
        if (position >= 0 && ids[position] == id) {
            internalRow = id;
            return position;
        }
        internalRow = -1;
        return Math.min(position + 1, count - 1);
    }

    public int findClosest(long id, int position) {
        return findClosest(id);
    }

    public void loadSearchValues(Column[] columns, RowVariant[] values) {
        search = values;
    }

    /** Scans from startRow, backward for options 0x04 and 0x40, else forward. */
    public int locate(int startRow, int options) {
        if (search == null) {
            return -1;
        }
        int step = (options & 0x44) != 0 ? -1 : 1;
        for (int position = startRow; position >= 0 && position < count; position += step) {
            if (matches(ids[position])) {
                return position;
            }
        }
        return -1;
    }

    private boolean matches(long id) {
        for (int i = 0; i < locateColumnCount; i++) {
            int ordinal = locateColumns[i].getOrdinal();
            Variant want = search[ordinal];
            Variant have = rows.value(id, ordinal);
            if (want.isNull() || have.isNull()) {
                if (want.isNull() != have.isNull()) {
                    return false;
                }
            } else if (want.getType() == Variant.STRING && have.getType() == Variant.STRING) {
                String a = have.getString();
                String b = want.getString();
                boolean match = i == locatePartialIndex
                    ? a.regionMatches(locateCaseInsensitive, 0, b, 0, b.length())
                    : locateCaseInsensitive ? a.equalsIgnoreCase(b) : a.equals(b);
                if (!match) {
                    return false;
                }
            } else if (have.compareTo(want) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean addStore(long id) throws DataSetException {
        refresh(id);
        return findClosest(id) >= 0 && internalRow == id;
    }

    public void updateStore(long id) throws DataSetException {
        refresh(id);
    }

    public void deleteStore(long id) throws DataSetException {
        refresh(id);
    }
}
