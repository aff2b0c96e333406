/*
 * Stand-in for Firebase Cloud Messaging and Play services availability: a push service is a host
 * the app can't have here. This plain push host makes one token per install and delivers data
 * messages to the app's FirebaseMessagingService subclass (the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT). Used instead of the served AARs, so the app's own
 * SafeParcelWriter class has no twin. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The install's push token: made once per install and kept in the app's preferences. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String senderId, String scope) {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("push_host_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
