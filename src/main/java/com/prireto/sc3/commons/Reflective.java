package com.prireto.sc3.commons;

/**
 * A marker interface; implementers provide nothing.
 */
public interface Reflective {
}
