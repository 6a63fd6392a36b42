/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.OpenAdapter;
import com.borland.dx.dataset.Variant;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Binds one control to a DataSet. changed runs on the event thread when the binding changes, the
 * DataSet opens or closes, its rows change, or a control of this package moved its cursor or
 * started an edit (the DataSet tells nobody of those, so the controls tell each other). The
 * DataSet's own events are handled after the task that caused them, so the control shows where
 * that task left the cursor.
 */
abstract class DataBinder extends OpenAdapter implements DataChangeListener {
    /** Event id given to changed for a new binding, an open or a close. */
    static final int BOUND = -1;
    /** Event id given to changed when only the cursor moved or an edit started. */
    static final int MOVED = 0;

    private static final ArrayList<DataBinder> bound = new ArrayList<DataBinder>();

    final Component control;
    DataSet dataSet;

    DataBinder(Component control) {
        this.control = control;
    }

    /** id is a DataChangeEvent id, BOUND or MOVED; row the row it names, or -1. */
    abstract void changed(int id, int row);

    void setDataSet(DataSet newDataSet) {
        if (dataSet != null) {
            dataSet.removeDataChangeListener(this);
            dataSet.removeOpenListener(this);
        }
        synchronized (bound) {
            bound.remove(this);
            if (newDataSet != null) {
                bound.add(this);
            }
        }
        dataSet = newDataSet;
        if (newDataSet != null) {
            newDataSet.addDataChangeListener(this);
            newDataSet.addOpenListener(this);
        }
        changed(BOUND, -1);
    }

    /** The bound DataSet when it is open, else null. */
    DataSet open() {
        DataSet ds = dataSet;
        return ds != null && ds.isOpen() ? ds : null;
    }

    public void dataChanged(DataChangeEvent event) {
        later(event.getID(), event.getRowAffected());
    }

    public void postRow(DataChangeEvent event) {
    }

    public void opening(DataSet ds) {
        later(BOUND, -1);
    }

    public void closing(DataSet ds) {
        later(BOUND, -1);
    }

    private void later(final int id, final int row) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                changed(id, row);
            }
        });
    }

    /** Tells every control bound to ds that its cursor moved or an edit started. */
    static void moved(DataSet ds) {
        for (DataBinder binder : boundTo(ds)) {
            binder.changed(MOVED, -1);
        }
    }

    /** A control of that class bound to ds, or null. */
    static Component find(DataSet ds, Class<?> type) {
        for (DataBinder binder : boundTo(ds)) {
            if (type.isInstance(binder.control)) {
                return binder.control;
            }
        }
        return null;
    }

    private static ArrayList<DataBinder> boundTo(DataSet ds) {
        ArrayList<DataBinder> found = new ArrayList<DataBinder>();
        synchronized (bound) {
            for (DataBinder binder : bound) {
                if (binder.dataSet == ds) {
                    found.add(binder);
                }
            }
        }
        return found;
    }

    /** A value as a grid shows it: empty for null, the type's name for a stream or an unreadable object. */
    static String text(Variant value) {
        if (value.isNull()) {
            return "";
        }
        if (value.getType() == Variant.INPUTSTREAM) {
            return "(" + Variant.typeName(Variant.INPUTSTREAM) + ")";
        }
        try {
            return value.getType() == Variant.OBJECT ? String.valueOf(value.getObject()) : value.toString();
        } catch (RuntimeException e) {
            return "(" + Variant.typeName(value.getType()) + ")";
        }
    }

    /**
     * The bytes of a stream or byte array value, else null. A markable stream is read from its mark
     * (its start when nobody marked it) and reset after, so it can be read again.
     */
    static byte[] bytes(Variant value) throws IOException {
        if (value.isNull() || value.getType() != Variant.INPUTSTREAM && value.getType() != Variant.BYTE_ARRAY) {
            return null;
        }
        InputStream in = value.getInputStream();
        if (in.markSupported()) {
            in.reset();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        if (in.markSupported()) {
            in.reset();
        }
        return out.toByteArray();
    }
}
