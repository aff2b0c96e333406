package com.soltavia.csg4.storage

import android.content.Context
import com.cellcrypt.voicecypherultra.R
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File

/**
 * Default values for the private storage settings.
 */
object PrivateKeyDefaultValue: KoinComponent {
    private val context: Context by inject()

    /**
     * Default contact status text.
     */
    val contactStatus: String = context.getString(R.string.contact_status)

    /**
     * Default value of the status indicator setting, as a string.
     */
    val showStatusIndicator: String = context.resources.getBoolean(R.bool.show_status_indicator_default).toString()

    /**
     * URI of the default ringtone.
     */
    val ringtoneUri: String = StringBuilder()
        .append("android.resource://").append(context.packageName).append(File.separator)
        .append(R.raw.ringtone)
        .toString()

    /**
     * URI of the default notification sound.
     */
    val notificationUri: String = StringBuilder()
        .append("android.resource://").append(context.packageName).append(File.separator)
        .append(R.raw.notification)
        .toString()
}
