/*
 * Generic helpers for lists and arrays. They group list elements by a computed key, find a value's
 * position in an array, and return the first list element that passes a test.
 */
package com.dravovex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {

    /**
     * Zero or one element gives an immutable empty or singleton map, so only the larger case can
     * be changed by callers. Lists keep input order, so [ant, bee, ape] keyed by first letter
     * gives {a=[ant, ape], b=[bee]}.
     */
    public static <T,U> Map<T, List<U>> groupBy(final List<U> collection, Converter<U,T> c) {
        Map<T, List<U>> map;
        if (collection.size() == 0) {
            map = Collections.emptyMap();
        } else if (collection.size() == 1) {
            U first = collection.get(0);
            T key = c.accept(first);
            map = Collections.singletonMap(key, Collections.singletonList(
                    first));
        } else {
            map = new HashMap<T, List<U>>();
            for (U element : collection) {
                T key = c.accept(element);
                List<U> list = map.get(key);
                if (list == null) {
                    list = new ArrayList<U>();
                    map.put(key, list);
                }
                list.add(element);
            }
        }
        return map;
    }

    public static <T> int indexOf(T[] arr, T lookup) {
        for (int i=0; i<arr.length; i++) {
            // Calls equals on lookup, so a null lookup throws, while null array slots are simply
            // passed over.
            if (lookup.equals(arr[i])) {
                return i;
            }
        }
        return -1;
    }

    public static <T>T findFirst(List<T> items, Predicate<T> p) {
        for (T t : items) {
            if (p.accept(t)) {
                return t;
            }
        }
        return null;
    }
}
