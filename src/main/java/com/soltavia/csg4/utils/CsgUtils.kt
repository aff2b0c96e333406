package com.soltavia.csg4.utils

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.PowerManager
import android.provider.MediaStore
import android.text.TextUtils
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgCommonStrings
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.storage.PrivateStorage
import com.prireto.sc3.MainApplication
import com.prireto.sc3.logging.Logger
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Utils class containing common utility methods used on project.
 */
object CsgUtils : KoinComponent {

    const val defaultToneId = "default"
    const val contentUriPrefix = "content://"
    private val commonStrings by inject<CsgCommonStrings>()

    /**
     * Method used to return the connection status text for the given state.
     * @param connectionStatus - the current connection state
     * @return the connection state text
     */
    fun connectionStatusText(connectionStatus: CsgConnectionState): String {
        return commonStrings.getConnectionStateText(connectionStatus)
    }

    /**
     * Method used to return the current user display name used on UI
     * @return - the user display name
     */
    fun getUserDisplayName(): String {
        val firstName = PrivateStorage.getString(PrivateKey.USER_FIRST_NAME)
        val lastName = PrivateStorage.getString(PrivateKey.USER_LAST_NAME)
        val email = PrivateStorage.getString(PrivateKey.USER_EMAIL)
        // Order of preference is full name, then first or last name alone, then email.
        // TextUtils.isEmpty treats null and "" alike, so the !! calls in these branches never see
        // null.
        return when {
            !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) -> "$firstName $lastName"
            !TextUtils.isEmpty(firstName) -> firstName!!
            !TextUtils.isEmpty(lastName) -> lastName!!
            !TextUtils.isEmpty(email) -> email!!
            else -> {
                // Fall back to the first user id, or the outgoing id if there is none
                val userIds = (CsgProvider.userDetails as UserDetailsImpl).getAliases().iterator()
                // With no user ids, the stored outgoing id must be present, since a null there
                // throws.
                if (userIds.hasNext()) userIds.next()
                else PrivateStorage.getString(PrivateKey.USER_OUTGOING_ID)!!
            }
        }
    }

    /**
     * Method used to return the current user message tone used in the application
     * @return - the message tone uri
     */
    fun getMessageToneUri(): String {
        val context = MainApplication.appContext
        val toneId = PrivateStorage.getString(PrivateKey.MESSAGE_TONE_ID)
        val defaultToneUri: String =
            "android.resource://${context.packageName}${File.separator}${R.raw.notification}"
        // An empty stored value and "default" both mean the bundled notification sound.
        if (!TextUtils.isEmpty(toneId) && toneId != defaultToneId) {
            // A stored id naming this package is rewritten to "default" in storage, so later calls
            // skip this branch; the bundled sound is returned either way.
            if (toneId!!.contains(context.packageName)) {
                setMessageToneUri(defaultToneId)
                return defaultToneUri
            }
            // An unavailable tone falls back to the bundled sound without changing what is stored.
            if (!isRingtoneAvailable(toneId)) {
                return defaultToneUri
            }
            return toneId
        }
        return defaultToneUri
    }

    /**
     * Same rules as getMessageToneUri, using RINGTONE_ID and the bundled ringtone.
     */
    fun getRingtoneUri(): String {
        val context = MainApplication.appContext
        val ringtoneId = PrivateStorage.getString(PrivateKey.RINGTONE_ID)
        val defaultToneUri: String =
            "android.resource://${context.packageName}${File.separator}${R.raw.ringtone}"
        if (!TextUtils.isEmpty(ringtoneId) && ringtoneId != defaultToneId) {
            if (ringtoneId!!.contains(context.packageName)) {
                setRingtoneUri(defaultToneId)
                return defaultToneUri
            }
            if (!isRingtoneAvailable(ringtoneId)) {
                return defaultToneUri
            }
            return ringtoneId
        }
        return defaultToneUri
    }

    fun dpToPx(dp: Int): Int {
        val resources: Resources = MainApplication.appContext.resources
        // Adding 0.5 before truncating rounds to nearest for positive values: 10dp at density
        // 2.625 is 26.25, plus 0.5 is 26.75, giving 26.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Returns true if the ringtone is available or false otherwise
     */
    fun isRingtoneAvailable(alarmPath: String): Boolean {
        val context = MainApplication.appContext
        // For anything but a content URI, only the last path segment is looked up as a raw
        // resource name in this package; 0 means no such resource.
        if (!alarmPath.startsWith(contentUriPrefix) && context.resources
                .getIdentifier(File(alarmPath).name, "raw", context.packageName) == 0
        ) {
            return false
        }
        if (alarmPath.startsWith(contentUriPrefix)) {
            try {
                // A content URI counts as available only if the DATA column of its first row names
                // a file that exists.
                context.contentResolver.query(
                    Uri.parse(alarmPath),
                    arrayOf(MediaStore.Audio.Media.DATA),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    cursor.moveToFirst()
                    if (!File(cursor.getString(0)).exists()) {
                        return false
                    }
                    return true
                }
            } catch (e: Exception) {
                return false
            }
        }
        // A null cursor from query skips the block above and also ends here as available.
        return true
    }

    fun setRingtoneUri(ringtoneID: String) {
        val context = MainApplication.appContext
        val defaultToneUri: String =
            "android.resource://${context.packageName}${File.separator}${R.raw.ringtone}"
        // The bundled ringtone URI is stored as "default" rather than the full URI; any other
        // value is stored as given.
        if (ringtoneID == defaultToneUri) {
            PrivateStorage.putString(PrivateKey.RINGTONE_ID, defaultToneId)
        } else {
            PrivateStorage.putString(PrivateKey.RINGTONE_ID, ringtoneID)
        }
    }

    /**
     * Returning true if application require to request a battery optimization permission.
     */
    fun shouldRequestBatteryExemption(context: Context): Boolean {
        // Any failure getting or querying the power service is logged and reported as no request
        // needed.
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
                return true
            }
        } catch (e: Exception) {
            Logger.logMessage(
                CsgUtils::class.java.name,
                String.format("Unable to retrieve the power manager service. %s", e.message)
            )
        }
        return false
    }

    fun setMessageToneUri(messageToneID: String) {
        val context = MainApplication.appContext
        val defaultToneUri: String =
            "android.resource://${context.packageName}${File.separator}${R.raw.notification}"
        // Mirrors setRingtoneUri for MESSAGE_TONE_ID and the bundled notification sound.
        if (messageToneID == defaultToneUri) {
            PrivateStorage.putString(PrivateKey.MESSAGE_TONE_ID, defaultToneId)
        } else {
            PrivateStorage.putString(PrivateKey.MESSAGE_TONE_ID, messageToneID)
        }
    }

    /**
     * Method used to return the duration formatted as string
     */
    fun formatDuration(duration: Long): String {
        // Example: 3,723,000 ms is 1 h 2 min 3 s and gives "01:02:03"; 125,000 ms gives "02:05".
        // Hours never wrap, so 100 hours show as "100:00:00".
        val seconds = (TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1))
        val minutes = (TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1))
        val hours = TimeUnit.MILLISECONDS.toHours(duration)

        return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, seconds)
        else String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Method used to return the StringRes id associated with the given {@code callState} parameter.
     *
     * @param callState the CallState whose StringRes id to return.
     * @return the StringRes id associated with the given {@code callState} parameter.
     */
    fun getCallStateStringId(callState: CsgCallState): Int {
        // Get the StringRes associated with the call state.
        return when (callState) {
            // Any state not listed here maps to R.string.unknown.
            CsgCallState.INITIATING -> R.string.call_state_initiating
            CsgCallState.INITIATED -> R.string.call_state_initiated
            CsgCallState.ALERTING -> R.string.call_state_alerting
            CsgCallState.CONNECTING -> R.string.call_state_connecting
            CsgCallState.SECURING -> R.string.call_state_securing
            CsgCallState.IN_CALL -> R.string.call_state_in_call
            CsgCallState.RECONNECTING -> R.string.filter_call_state_restoring_connection
            CsgCallState.DISCONNECTING -> R.string.call_state_disconnecting
            CsgCallState.DISCONNECTED -> R.string.call_state_disconnected
            else -> R.string.unknown
        }
    }

    /**
     * Method used to format the given message date.
     *
     * @return the formated message date
     */
    fun formatDate(date: Date?, itemMonth: Int): String {
        // A null date yields an empty string.
        if (date != null) {
            val context: Context = MainApplication.appContext
            val currentDate = Date()

            /* Get the message date */
            val messageDateCalendar = Calendar.getInstance()
            messageDateCalendar.time = date

            /* Get the current date */
            val currentDateCalendar = Calendar.getInstance()
            currentDateCalendar.time = currentDate


            // Any difference in calendar year takes this branch, even one day apart: a message
            // from Dec 31 seen on Jan 1 shows "1" followed by the years_ago text.
            if (abs(currentDateCalendar.get(Calendar.YEAR) - messageDateCalendar.get(Calendar.YEAR)) > 0) {
                val currentDateT = Date()

                /* Get the message date */
                val messageDateCalendarT = Calendar.getInstance()
                messageDateCalendarT.time = date

                /* Get the current date */
                val currentDateCalendarT = Calendar.getInstance()
                currentDateCalendarT.time = currentDateT
                val diffYear =
                    currentDateCalendarT.get(Calendar.YEAR) - messageDateCalendarT.get(Calendar.YEAR)
                return diffYear.toString() + context.getString(R.string.years_ago)
            } else {

                /* Get time format depending on when the message was sent */
                val timeFormat: String = if (isSameDay(date)) {
                    context.getString(R.string.time_format)
                } else {
                    context.getString(itemMonth)
                }

                /* Return the formatted date */
                val locale = context.resources.configuration.locale
                return SimpleDateFormat(timeFormat, locale).format(date)
            }

        }
        return ""

    }

    /**
     * Method used to check if the given dates are on the same day; the second date defaults to the current date
     */
    fun isSameDay(firstDate: Date, secondDate: Date = Date()): Boolean {
        val firstDateCalendar = Calendar.getInstance()
        firstDateCalendar.time = firstDate

        val secondDateCalendar = Calendar.getInstance()
        secondDateCalendar.time = secondDate

        // Year must match as well, because day-of-year alone matches the same date in other years.
        // Both calendars use the default time zone.
        return firstDateCalendar.get(Calendar.DAY_OF_YEAR) == secondDateCalendar.get(Calendar.DAY_OF_YEAR) &&
                firstDateCalendar.get(Calendar.YEAR) == secondDateCalendar.get(Calendar.YEAR)
    }


    /**
     * Method used to format the date
     *
     * @param date - the date to be formatted
     * @return the formated date
     */
    @JvmStatic
    fun formatTime(date: Date): String {
        val context = MainApplication.appContext
        val timeFormat = context.getString(R.string.time_format)
        val locale = context.resources.configuration.locale
        return SimpleDateFormat(timeFormat, locale).format(date)
    }

    @JvmStatic
    fun matchesSearchQuery(query: String, name: String): Boolean {
        // Locale.US keeps lowercasing free of locale rules such as the Turkish dotless i.
        val lowerQuery = query.toLowerCase(Locale.US)
        val lowerName = name.toLowerCase(Locale.US)
        // Matches at the start of the name or of any word after a space: "smi" matches "John
        // Smith" but "mit" does not. An empty query matches every name.
        return lowerName.startsWith(lowerQuery) || lowerName.contains(" $lowerQuery")
    }
}
