package com.prireto.sc3.crypto;

/**
 * Marker interface with no members, so implementors have nothing to provide.
 */
public interface CryptoCore {
}
