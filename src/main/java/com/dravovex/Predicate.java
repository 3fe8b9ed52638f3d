/*
 * Yes-or-no test on a value, used to pick the first matching list item.
 */
package com.dravovex;

public interface Predicate<T> {
    boolean accept(T t);
}
