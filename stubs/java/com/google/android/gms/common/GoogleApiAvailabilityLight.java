/*
 * Stand-in for Firebase Cloud Messaging and Play services availability: a push service is a host
 * the app can't have here. This plain push host makes one token per install and delivers data
 * messages to the app's FirebaseMessagingService subclass (the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT). Used instead of the served AARs, so the app's own
 * SafeParcelWriter class has no twin. Only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    /** The stand-in push host is always there. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** Nothing on this host resolves an error: no intent. */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}
