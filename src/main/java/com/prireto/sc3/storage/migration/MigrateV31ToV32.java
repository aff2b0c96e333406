/*
 * On Android 8.0 (API 26) and later, deletes every notification channel the app has registered. On
 * any platform version it then clears the notification channel id held in global storage.
 */
package com.prireto.sc3.storage.migration;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import com.soltavia.csg4.storage.GlobalKey;
import com.soltavia.csg4.storage.GlobalStorage;
import com.prireto.sc3.MainApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrateV31ToV32 implements Migration {

    @Override
    public void migrate (final SQLiteDatabase database) {
        final NotificationManager notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
        // getNotificationChannels exists only from API 26, and getSystemService may return null,
        // so both are checked before the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            for (final NotificationChannel channel : notificationManager.getNotificationChannels()) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
        GlobalStorage.INSTANCE.setString(GlobalKey.NOTIFICATION_CHANNEL_ID, null);
    }

}
