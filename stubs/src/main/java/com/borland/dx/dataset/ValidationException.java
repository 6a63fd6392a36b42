/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.Arrays;

/** A row was refused because it breaks a rule of its data set, such as a unique index. */
public class ValidationException extends DataSetException {

    public ValidationException(int errorCode, String message) {
        super(errorCode, message);
    }

    public static void duplicateKey(DataSet dataSet, SortDescriptor sort) throws ValidationException {
        String index = sort == null ? "" : sort.getIndexName() != null ? " " + sort.getIndexName()
            : " " + Arrays.toString(sort.getKeys());
        throw new ValidationException(DUPLICATE_KEY, "The row has the same key as another row in the unique index" + index + ".");
    }
}
