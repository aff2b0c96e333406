/*
 * Two values for a proximity reading: near or far.
 */
package com.prireto.sc3.commons;

public enum ProximityType {
    NEAR,
    FAR
}
