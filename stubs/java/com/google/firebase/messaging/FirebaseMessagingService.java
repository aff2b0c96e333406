/*
 * Stand-in for Firebase Cloud Messaging and Play services availability: a push service is a host
 * the app can't have here. This plain push host makes one token per install and delivers data
 * messages to the app's FirebaseMessagingService subclass (the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT). Used instead of the served AARs, so the app's own
 * SafeParcelWriter class has no twin. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /**
     * The push host's side: starts the app's messaging service with a data message. Returns false
     * when the app registers no such service.
     */
    public static boolean deliver(Context context, String from, int priority, Map<String, String> data) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.setClassName(context, services.get(0).serviceInfo.name)
                .putExtra(RemoteMessage.EXTRA_FROM, from)
                .putExtra(RemoteMessage.EXTRA_PRIORITY, priority)
                .putExtra(RemoteMessage.EXTRA_ORIGINAL_PRIORITY, priority)
                .putExtra(RemoteMessage.EXTRA_DATA, bundle);
        context.startService(intent);
        return true;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
