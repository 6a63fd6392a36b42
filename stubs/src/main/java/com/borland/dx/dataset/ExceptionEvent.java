/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

public class ExceptionEvent extends DispatchableEvent {
    private final Exception exception;

    public ExceptionEvent(Object source, Exception exception) {
        super(source);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public void dispatch(EventListener listener) {
        ((ExceptionListener) listener).exception(this);
    }
}
