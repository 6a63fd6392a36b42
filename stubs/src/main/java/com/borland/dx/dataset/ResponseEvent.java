/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * A question with a code the asking component defines. A listener answers with ok() or cancel(); a
 * new event has no answer yet.
 */
public class ResponseEvent extends DispatchableEvent {
    private static final int OK = 1;
    private static final int CANCEL = 2;
    private static final int IGNORE_ALL = 3;

    private final int code;
    private final String message;
    private final Exception exception;
    private int answer;

    public ResponseEvent(Object source, int code, String message) {
        super(source);
        this.code = code;
        this.message = message;
        this.exception = null;
    }

    /** The message is the exception's. */
    public ResponseEvent(Object source, int code, Exception exception) {
        super(source);
        this.code = code;
        this.message = exception == null ? null : exception.getMessage();
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    public void ok() {
        answer = OK;
    }

    public void cancel() {
        answer = CANCEL;
    }

    public boolean isOk() {
        return answer == OK;
    }

    public boolean isCancel() {
        return answer == CANCEL;
    }

    public boolean isIgnoreAll() {
        return answer == IGNORE_ALL;
    }

    public void dispatch(EventListener listener) {
        ((ResponseListener) listener).response(this);
    }
}
