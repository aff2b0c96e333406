/*
 * Stand-in for Firebase Cloud Messaging and Play services availability: a push service is a host
 * the app can't have here. This plain push host makes one token per install and delivers data
 * messages to the app's FirebaseMessagingService subclass (the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT). Used instead of the served AARs, so the app's own
 * SafeParcelWriter class has no twin. Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
