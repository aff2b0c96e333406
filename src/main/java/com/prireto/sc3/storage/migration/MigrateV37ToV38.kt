/*
 * On Android O and later, deletes the notification channel whose id is kept under
 * NOTIFICATION_CHANNEL_ID in GlobalStorage, then clears that stored id; the database itself is not
 * touched.
 */
package com.prireto.sc3.storage.migration

import android.app.NotificationManager
import android.content.Context
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.MainApplication
import net.sqlcipher.database.SQLiteDatabase

class MigrateV37ToV38 : Migration {
    override fun migrate(database: SQLiteDatabase) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager =
                MainApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = GlobalStorage.getString(GlobalKey.NOTIFICATION_CHANNEL_ID)
            if (channelId != null) {
                notificationManager.deleteNotificationChannel(channelId)
                // With the id cleared, a repeated run finds null and skips the deletion.
                GlobalStorage.setString(GlobalKey.NOTIFICATION_CHANNEL_ID, null)
            }
        }
    }
}
