/*
 * Runs the side effects of one call's lifecycle, from setup when it starts to teardown when it
 * ends. onCallInitiated shows the call banner, takes a WiFi lock when WiFi is on and saves a call
 * record whose id is stored on the call. For outgoing calls it also registers the proximity
 * listener and starts the in-call service, then opens the call activity. onCallStateChanged starts
 * the service for incoming calls on IN_CALL, and on DISCONNECTED undoes the setup, updates the
 * record and may export metrics. While registered, proximity events toggle the wake lock.
 */
package com.soltavia.csg4.services.call

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.modules.call.CsgCallBanner
import com.soltavia.csg4.modules.call.CsgProximitySensor
import com.soltavia.csg4.services.CsgInCallForegroundService
import com.soltavia.csg4.services.call.metrics.CsgCallMetricReportExporter
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.CsgUserDetailsKey
import com.soltavia.csg4.utils.CsgWifiLockController
import com.prireto.sc3.commons.ProximityType
import com.prireto.sc3.logging.Logger
import com.prireto.sc3.utils.NotificationPoster
import com.prireto.sc3.utils.WakeLockController
import kotlinx.coroutines.cancelChildren
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date
import kotlin.reflect.KFunction1

class CsgCallStateChangeHandler(private val call: CsgCall) : KoinComponent {

    private val callHelper: CsgCallHelper by inject()
    private val proximitySensor: CsgProximitySensor by inject()
    private val callActivityStarter: CsgCallActivityStarter by inject()
    private val wakeLockController: WakeLockController by inject()
    private val notificationPoster: NotificationPoster by inject()
    private val callBanner: CsgCallBanner by inject()
    private val wifiLockController: CsgWifiLockController by inject()
    private val applicationContext: Context by inject()
    private val userDetails: CsgUserDetails by inject()

    /**
     * One reference is kept so that registering and removing the listener both pass the same
     * object.
     */
    private var proximityListener: KFunction1<ProximityType, Unit> = this::onProximityEvent

    fun onCallInitiated() {
        ViewGroupUtilsApi14.logDebug(this, "Initiating call")
        callBanner.apply {
            bannerVisible = true
            // Cancels any running child coroutines of the banner's context before the banner is
            // refreshed with the new visibility.
            coroutineContext.cancelChildren()
            refreshCurrentActivity()
        }

        // Acquire WiFi lock, only if WiFi is turned on
        if (wifiLockController.wifiManager.isWifiEnabled && !wifiLockController.wifiLock.isHeld) {
            Logger.logMessage(CsgWifiLockController::class.java.simpleName, "Acquiring wifi lock")
            // A WifiLock is reference-counted by default, so the isHeld check above keeps this at
            // one acquire, which matches the single release on disconnect.
            wifiLockController.wifiLock.acquire()
        }

        // The record starts with IN_CALL as its cause, and its database id is written back to the
        // call so that the record can later be updated.
        val dbCall = callHelper.saveCallRecord(
            (call as CallImpl).contact.id!!,
            call.isIncomingCall,
            CsgDisconnectCause.IN_CALL
        )
        call.databaseId = dbCall.id

        // Incoming calls start the service only once they reach IN_CALL, not while ringing.
        if (!call.isIncomingCall) {
            registerProximityListener()
            startInCallService()
        }

        callActivityStarter.startCallActivity(call)
    }

    private fun registerProximityListener() {
        proximitySensor.addListener(proximityListener)
    }

    private fun stopCallTracking(): Boolean {
        call.stopTracking()
        return true
    }

    private fun startInCallService() {
        // From API 26 (O), a service started from the background must be started as a foreground
        // service, and it must then call startForeground promptly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(
                Intent(
                    applicationContext,
                    CsgInCallForegroundService::class.java
                )
            )
        } else {
            applicationContext.startService(
                Intent(
                    applicationContext,
                    CsgInCallForegroundService::class.java
                )
            )
        }
    }

    fun onCallStateChanged(state: CsgCallState) {
        when (state) {
            CsgCallState.DISCONNECTED -> {
                // Store disconnected time
                call.disconnectedTimestamp = System.currentTimeMillis()

                // The service and the call notification are stopped together, whichever side ended
                // the call.
                applicationContext.stopService(Intent(applicationContext, CsgInCallForegroundService::class.java))
                notificationPoster.cancelCallNotification()

                // Release WiFi lock, if held
                if (wifiLockController.wifiLock.isHeld) {
                    Logger.logMessage(
                        CsgWifiLockController::class.java.simpleName, "Releasing wifi lock"
                    )
                    wifiLockController.wifiLock.release()
                }

                // Releases the wake lock in case a NEAR proximity event left it held.
                wakeLockController.releaseWakeLock()
                callBanner.apply {
                    bannerVisible = false
                    coroutineContext.cancelChildren()
                    refreshCurrentActivity()
                }

                stopCallTracking()
                proximitySensor.removeListener(proximityListener)
                // For example, an incoming call with a missed cause gives true, so the contact
                // summary is skipped in the update and the contact is refreshed later by
                // updateContact. An outgoing call always gives false.
                val isMissedIncomingCall = call.isIncomingCall && call.disconnectCause.isMissed
                callHelper.updateCallRecord(call, Date(), updateContactSummary = !isMissedIncomingCall)

                // Metrics are exported only for calls that ended with SUCCESS and only when the
                // user has enabled CALL_STATS.
                if (call.disconnectCause == CsgDisconnectCause.SUCCESS
                    && userDetails.isEnabled(CsgUserDetailsKey.CALL_STATS)) {
                    CsgCallMetricReportExporter().export(call)
                }

                if (isMissedIncomingCall) {
                    callHelper.updateContact((call as CallImpl).contact.id!!)
                }
            }
            CsgCallState.IN_CALL -> {
                if (call.isIncomingCall) {
                    startInCallService()
                    notificationPoster.cancelCallNotification()
                }
            }
            else -> Unit
        }
    }

    /**
     * Responds to proximity events
     *
     * @param proximityType the proximity event which triggers the action
     */
    private fun onProximityEvent(proximityType: ProximityType) {
        // NEAR takes the wake lock, and every other proximity type releases it.
        if (proximityType == ProximityType.NEAR) {
            wakeLockController.acquireWakeLock()
        } else {
            wakeLockController.releaseWakeLock()
        }
    }
}
