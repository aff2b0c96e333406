package com.prireto.sc3.commons;

/**
 * Receives one value, as a callback.
 */
public interface Consumer<T> {
    void accept(T value);
}
