/*
 * Three states of headset audio: no usable headset, a connected headset, and audio routed to it
 * over SCO.
 */
package com.prireto.sc3.bluetooth;

public enum BluetoothState {
    UNAVAILABLE, PAIRED, SCO_ACTIVATED
}
