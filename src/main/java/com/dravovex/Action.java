/*
 * Callback that performs a side effect on one value, used by tree walks.
 */
package com.dravovex;

public interface Action<T> {
    void act(T obj);
}
