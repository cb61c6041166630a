package com.pelnotra.music.free.utils;

import java.util.Collection;

/**
 * Helpers that treat a null collection as empty.
 */
public class CollectionUtils {

    /**
     * Returns true if the specified collection is null or empty.
     */
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Returns the number of elements in the specified collection.
     */
    public static int size(Collection collection) {
        return collection == null ? 0 : collection.size();
    }
}
