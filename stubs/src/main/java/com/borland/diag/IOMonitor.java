/*
 * Stand-in for an outside library that can't be had (com.borland.diag): written from this
 * project's callers, not from the library's source.
 */
package com.borland.diag;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A test hook on the engine's file writes. ignorePulse skips the file syncs; while pauseFile
 * names the file being written, its writes wait.
 */
public class IOMonitor {
    public static boolean ignorePulse;
    public static volatile Object pauseFile;

    public static void pauseWrites(String fileName, long filePos, int size, long counter) throws IOException {
        while (fileName.equals(pauseFile)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }
}
