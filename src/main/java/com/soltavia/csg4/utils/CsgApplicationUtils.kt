package com.soltavia.csg4.utils

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.soltavia.csg4.modules.applock.CsgPinLockActivity
import com.soltavia.csg4.modules.incoming_call.CsgIncomingCallActivity
import com.soltavia.csg4.services.CsgProvider
import com.soltavia.csg4.services.connection.ConnectionControllerImpl
import com.soltavia.csg4.services.database.DBManager
import com.soltavia.csg4.services.signalling.CsgConnectionState
import com.soltavia.csg4.storage.GlobalKey
import com.soltavia.csg4.storage.GlobalStorage
import com.prireto.sc3.MainApplication
import kotlin.system.exitProcess

/**
 * What every screen tells the app: when it is created and resumed. The app's screens together
 * tell when the app leaves the front and comes back, which the PIN lock needs.
 */
object CsgApplicationUtils {

    private var startedActivities = 0

    private val foregroundObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> if (startedActivities++ == 0) CsgProvider.pinLockManager.onAppReturned()
            Lifecycle.Event.ON_STOP -> if (--startedActivities == 0) CsgProvider.pinLockManager.onAppLeft()
            else -> {}
        }
    }

    fun onActivityCreated(activity: AppCompatActivity) {
        activity.lifecycle.addObserver(foregroundObserver)
    }

    /** Starts the app's services once per process: from the start, a screen or a push. */
    fun initialize() {
        if (CsgProvider.isInitialized) return
        CsgProvider.isInitialized = true
        // a registered account's database, which its sign-in opened in an earlier process
        if (GlobalStorage.getBoolean(GlobalKey.IS_REGISTER_COMPLETE) && !DBManager.isOpened) {
            DBManager.tryOpen(GlobalStorage.getString(GlobalKey.USERNAME)!!, GlobalStorage.getString(GlobalKey.API_URL)!!)
        }
        // once connected: the messages waiting, the statuses of those sent, the unsent ones; push
        CsgProvider.connectionController.addListener {
            if (it == CsgConnectionState.CONNECTED) {
                CsgProvider.messageSyncManager.checkUndeliveredStatuses()
                CsgProvider.pushService.enablePush()
            }
        }
        (CsgProvider.connectionController as ConnectionControllerImpl).start()
        // the call service registers with the switch and takes the calls it brings in
        CsgProvider.callManager
    }

    /** While the app is locked, every screen that comes to the front asks for the PIN first (the lock over an incoming call shows the call). */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        if (activity !is CsgPinLockActivity && CsgProvider.pinLockManager.isLocked()) {
            activity.startActivity(Intent(activity, CsgPinLockActivity::class.java).putExtra("CALL_RECEIVED", activity is CsgIncomingCallActivity))
        }
    }

    fun exitApplication(): Nothing {
        MainApplication.currentActivity?.finishAffinity()
        exitProcess(0)
    }
}
