package com.soltavia.csg4.modules.call

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.cellcrypt.voicecypherultra.R
import com.soltavia.csg4.CsgDispatchers
import com.soltavia.csg4.CsgDispatchersImpl
import com.soltavia.csg4.services.call.CallServiceImpl
import com.soltavia.csg4.services.call.CsgCallService
import com.soltavia.csg4.services.call.CsgCallState
import com.soltavia.csg4.utils.CsgStringProvider
import com.soltavia.csg4.utils.CsgStringProviderImpl
import com.soltavia.csg4.utils.CsgUtils
import com.prireto.sc3.MainApplication
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The view shown when a call is active without being the current activity.
 */
internal class CsgCallBanner : CoroutineScope, KoinComponent {

    /**
     * True if the banner should be visible, but it may not be visible because of the current activity.
     */
    var bannerVisible = false

    private val stringProvider: CsgStringProvider by inject()

    private val callService: CsgCallService by inject()

    private val dispatchers: CsgDispatchers by inject()

    /**
     * Launched work runs on the IO dispatcher, so every view change below is posted back to the
     * main thread with runOnUiThread.
     */
    override val coroutineContext: CoroutineContext = (dispatchers as CsgDispatchersImpl).io + Job()

    private val Activity.callDuration: TextView?
        get() = findViewById(R.id.action_bar_toolbar_call_duration)

    private val Activity.toolbar: View?
        get() = findViewById(R.id.action_bar_toolbar_call)

    /**
     * Updates the banner of the current activity, if there is one.
     */
    fun refreshCurrentActivity() {
        // When no activity is current, nothing is updated and the refresh loop stops.
        MainApplication.currentActivity?.let { updateBanner(it) }
    }

    /**
     * The duration of the active call, or the text of its state when it is not in call yet.
     */
    private fun callText(): String {
        val call = (callService as CallServiceImpl).activeCallOrNull
            ?: throw IllegalStateException("No active call")
        return if (call.currentState == CsgCallState.IN_CALL) {
            // Elapsed milliseconds since the call started, e.g. a start 65 seconds ago gives
            // 65000.
            CsgUtils.formatDuration(System.currentTimeMillis() - call.callStartTime)
        } else (stringProvider as CsgStringProviderImpl).getString(CsgUtils.getCallStateStringId(call.currentState))
    }

    /**
     * Shows or hides the banner on the given activity.
     */
    fun updateBanner(activity: Activity) {
        // CsgCallActivity shows the call itself, so the banner stays hidden there even when
        // bannerVisible is true.
        if (bannerVisible && activity !is CsgCallActivity) {
            showBanner(activity)
        } else {
            hideBanner(activity)
        }
    }

    private fun showBanner(activity: Activity) {
        launch {
            // Stops here when no call is active, because callText throws IllegalStateException
            // without one; returning also ends the one-second refresh loop.
            if ((callService as CallServiceImpl).activeCallOrNull == null) return@launch
            val text = callText()
            activity.runOnUiThread {
                activity.toolbar?.visibility = View.VISIBLE
                activity.callDuration?.text = text
            }
            // Refresh the duration every second while the banner stays visible
            delay(1000)
            // Re-checks the activity that is current at this moment, so the banner follows
            // navigation; once bannerVisible is false the hide branch runs and the loop stops.
            refreshCurrentActivity()
        }
    }

    private fun hideBanner(activity: Activity) {
        launch {
            activity.runOnUiThread {
                activity.toolbar?.visibility = View.GONE
            }
        }
    }
}
