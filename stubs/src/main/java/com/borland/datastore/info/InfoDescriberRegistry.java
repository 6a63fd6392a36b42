/*
 * Stand-in for an outside library that can't be had (the license library,
 * com.borland.datastore.info): written from this project's callers, not from the library's source.
 * It refuses every license key; it has no key format and no way to accept one.
 */
package com.borland.datastore.info;

import java.util.HashMap;
import java.util.Map;

public class InfoDescriberRegistry {
    private static final Map<Integer, InfoDescriber> describers = new HashMap<Integer, InfoDescriber>();

    public static synchronized void registerInfoDescriber(int productId, InfoDescriber describer) {
        describers.put(Integer.valueOf(productId), describer);
    }

    /** Null when no describer is registered for the product id. */
    public static synchronized InfoDescriber getInfoDescriber(int productId) {
        return describers.get(Integer.valueOf(productId));
    }
}
