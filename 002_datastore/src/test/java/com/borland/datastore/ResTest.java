package com.borland.datastore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResTest {
    @Test
    public void messagesFillPlaceholdersByNumberAndKeepApostrophes() {
        assertEquals("orders stream not found in shop DataStore.", Res.bundle.format(40, "shop", "orders"));
        assertEquals("Can't make shop DataStore transactional because it is an older file format",
                     Res.messages.format(68, "shop"));
        // One argument for two placeholders: the second stays as written.
        assertEquals("shop (Trial expires in {1} days)", Res.bundle.format(107, "shop"));
    }
}
