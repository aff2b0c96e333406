package com.prireto.sc3.rtstack;

/**
 * Simplified call state that GSMCallService maps from TelephonyManager call states.
 */
public enum GSMCallState
{
    // The phone is ringing
    RINGING,
    // A call is active (off hook)
    IN_CALL,
    // No call
    RELEASED
}
