/*
 * Maps one value to another and serves as the key function for grouping.
 */
package com.dravovex;

public interface  Converter<T,U> {
    U accept(T t);
}
