/*
 * Stand-in for Firebase Cloud Messaging and Play services availability: a push service is a host
 * the app can't have here. This plain push host makes one token per install and delivers data
 * messages to the app's FirebaseMessagingService subclass (the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT). Used instead of the served AARs, so the app's own
 * SafeParcelWriter class has no twin. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A data message as the push host delivers it. */
public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    static final String EXTRA_FROM = "from";
    static final String EXTRA_PRIORITY = "priority";
    static final String EXTRA_ORIGINAL_PRIORITY = "original_priority";
    static final String EXTRA_DATA = "data";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString(EXTRA_FROM);
    }

    public int getPriority() {
        return extras.getInt(EXTRA_PRIORITY, PRIORITY_UNKNOWN);
    }

    public int getOriginalPriority() {
        return extras.getInt(EXTRA_ORIGINAL_PRIORITY, PRIORITY_UNKNOWN);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        Bundle bundle = extras.getBundle(EXTRA_DATA);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }
}
