package org.braledex.openam.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

    /** Whether the collection is null or empty. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Whether the collection holds at least one element. */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /** The array's elements as a list. */
    public static <T> List<T> asList(T[] array) {
        // The list is a fixed-size view of the array: set writes through, add and remove throw,
        // and a null array throws NullPointerException.
        return Arrays.asList(array);
    }
}
