package com.soltavia.csg4.services.push

import androidx.transition.ViewGroupUtilsApi14
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.koin.android.ext.android.inject

/**
 * Service for receiving Firebase Cloud Messaging messages.
 *
 */
class CsgFirebaseService : FirebaseMessagingService() {

    /**
     * Firebase push token repository.
     *
     */
    private val csgPushTokenRepository by inject<CsgPushTokenRepository>()

    /**
     * Handles receiving a push message.
     *
     * @param remoteMessage [RemoteMessage] Data of the received push message.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Diagnostics.
        val messageDataBuilder = StringBuilder("Push received - SenderId=")
            .append(remoteMessage.from)
            .append("; Priority=")
            .append(remoteMessage.priority)
            .append("; Original priority=")
            .append(remoteMessage.originalPriority)

        if (remoteMessage.data.isNotEmpty()) {
            for ((key, value) in remoteMessage.data) {
                // Each pair is appended as "; key = value", so data {a=1, b=2} adds "; a = 1; b =
                // 2".
                messageDataBuilder.append(StringBuilder("; ").append(key).append(" = ").append(value).toString())
            }
        }

        val messageData = messageDataBuilder.toString()
        ViewGroupUtilsApi14.logDebug(this, messageData)

        // Extract raw data.
        val rawData = remoteMessage.data["raw_data"]

        // Hand the received raw data to CsgPushWorker.
        val inputData = Data.Builder().putString("raw_data", rawData).build()

        // A missing raw_data entry is passed on as null rather than left out; handleReceivedPush
        // treats a null raw_data as a push without data.
        val work = OneTimeWorkRequest.Builder(CsgPushWorker::class.java).setInputData(inputData).build()
        // The push is processed by WorkManager, not inside this callback.
        WorkManager.getInstance(applicationContext).enqueue(work)
    }

    /**
     * Handles obtaining a push token.
     *
     * @param newToken [String] The token obtained from Firebase Cloud Messaging.
     */
    override fun onNewToken(newToken: String) {
        // The token is only stored here; this callback sends nothing to the backend.
        csgPushTokenRepository.saveToken(newToken)
    }
}
