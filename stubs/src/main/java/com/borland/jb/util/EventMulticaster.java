/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

import java.util.EventListener;

/**
 * A list of listeners that an event is dispatched to, on the calling thread, in the order they
 * were added. add and remove return the list to keep; remove returns null once it is empty.
 */
public class EventMulticaster {
    private EventListener[] listeners = new EventListener[0];

    public static EventMulticaster add(EventMulticaster multicaster, EventListener listener) {
        if (multicaster == null) {
            multicaster = new EventMulticaster();
        }
        EventListener[] old = multicaster.listeners;
        EventListener[] grown = new EventListener[old.length + 1];
        System.arraycopy(old, 0, grown, 0, old.length);
        grown[old.length] = listener;
        multicaster.listeners = grown;
        return multicaster;
    }

    public static EventMulticaster remove(EventMulticaster multicaster, EventListener listener) {
        if (multicaster == null) {
            return null;
        }
        EventListener[] old = multicaster.listeners;
        for (int i = 0; i < old.length; i++) {
            if (old[i] == listener) {
                EventListener[] shrunk = new EventListener[old.length - 1];
                System.arraycopy(old, 0, shrunk, 0, i);
                System.arraycopy(old, i + 1, shrunk, i, old.length - i - 1);
                multicaster.listeners = shrunk;
                break;
            }
        }
        return multicaster.listeners.length == 0 ? null : multicaster;
    }

    public void dispatch(DispatchableEvent event) {
        EventListener[] current = listeners;
        for (int i = 0; i < current.length; i++) {
            event.dispatch(current[i]);
        }
    }
}
