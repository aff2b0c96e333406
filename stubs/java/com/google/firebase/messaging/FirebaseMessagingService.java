/*
 * Stand-in for Firebase Cloud Messaging and Play services availability: a push service is a host
 * the app can't have here. This plain push host makes one token per install and delivers data
 * messages to the app's FirebaseMessagingService subclass (the service the manifest registers for
 * com.google.firebase.MESSAGING_EVENT), as a backend sends them to an install's token. Used
 * instead of the served AARs, so the app's own SafeParcelWriter class has no twin. Only the
 * members the app calls.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /**
     * The push host's sending side, what a backend calls with an install's token: the install in
     * this process that holds the token has its messaging service started with the data message,
     * on its main thread. Returns false when no install here holds the token (a backend in another
     * process reaches none) or the app registers no such service.
     */
    public static boolean send(String token, Map<String, String> data) {
        Application app = ActivityThread.currentApplication();
        if (app == null || !token.equals(FirebaseInstanceId.getInstance().getToken(null, null))) {
            return false;
        }
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.setClassName(app, services.get(0).serviceInfo.name)
                .putExtra(RemoteMessage.EXTRA_FROM, app.getPackageName())
                .putExtra(RemoteMessage.EXTRA_PRIORITY, RemoteMessage.PRIORITY_HIGH)
                .putExtra(RemoteMessage.EXTRA_ORIGINAL_PRIORITY, RemoteMessage.PRIORITY_HIGH)
                .putExtra(RemoteMessage.EXTRA_DATA, bundle);
        new Handler(Looper.getMainLooper()).post(() -> start(intent));
        return true;
    }

    /** Robolectric, the app's host here, only records a started service; its controller runs it. */
    private static void start(Intent intent) {
        try {
            Object service = Class.forName("org.robolectric.Robolectric").getMethod("buildService", Class.class, Intent.class)
                    .invoke(null, Class.forName(intent.getComponent().getClassName()), intent);
            service = service.getClass().getMethod("create").invoke(service);
            service.getClass().getMethod("startCommand", int.class, int.class).invoke(service, 0, 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The push host can't start " + intent.getComponent(), e);
        }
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
