// Stand-in for com.kc.openset.util.CollectionUtils of the OSET ad SDK (not to be had).
package com.kc.openset.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
