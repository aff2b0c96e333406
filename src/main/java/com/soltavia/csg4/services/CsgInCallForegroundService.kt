/*
 * Keeps the app in the foreground during a call by posting a low-importance notification in
 * onCreate, and hangs up the active call when the user removes the app's task. Tapping the
 * notification, or its full-screen display, opens the screen of the call that was active when the
 * service was created, or the startup activity if there was none. The call service and activity
 * starter are injected lazily from Koin, so they are resolved on first use. Binding is not
 * supported.
 */
package com.soltavia.csg4.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.modules.splash.CsgStartupActivity
import com.soltavia.csg4.services.call.CsgCallActivityStarter
import com.soltavia.csg4.services.call.CsgCallService
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgInCallForegroundService : Service(), KoinComponent {

    val callService by inject<CsgCallService>()
    private val callActivityStarter by inject<CsgCallActivityStarter>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creates the channel only once, since on Android O and later a notification must name
            // an existing channel.
            if (notificationManager.getNotificationChannel("CHANNEL_ID_FOREGROUND") == null) {
                val notificationChannel = NotificationChannel(
                    "CHANNEL_ID_FOREGROUND",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                notificationChannel.description = getString(R.string.foreground_channel_description)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            NotificationCompat.Builder(applicationContext, "CHANNEL_ID_FOREGROUND")
        } else {
            // Before O, channels do not exist, so the builder is made without a channel id.
            NotificationCompat.Builder(applicationContext)
        }

        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setSmallIcon(R.drawable.ic_action_call)
        notificationBuilder.setContentTitle(getString(R.string.call_in_progress))

        // The call is read only once, here, so the notification's target does not follow later
        // call changes.
        val call = callService.activeCallOrNull

        val callActivityIntent = call?.let {
            callActivityStarter.getCallActivityIntent(call = it)
        } ?: Intent(this, CsgStartupActivity::class.java)

        // Assigning replaces any flags the starter set; SINGLE_TOP reuses an existing top instance
        // instead of stacking a new one.
        callActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        // FLAG_IMMUTABLE stops the receiver from changing the wrapped intent; request code 0 is
        // the only one this service uses.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            callActivityIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        notificationBuilder.setFullScreenIntent(pendingIntent, true)

        // Notification id 1 ties this notification to the foreground state of the service.
        startForeground(1, notificationBuilder.build())
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Does nothing when no call is active.
        callService.activeCallOrNull?.hangUp()
        super.onTaskRemoved(rootIntent)
    }
}
