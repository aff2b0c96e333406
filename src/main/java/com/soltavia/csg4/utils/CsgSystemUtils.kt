package com.soltavia.csg4.utils

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import com.prireto.sc3.MainApplication
import com.soltavia.csg4.services.app_details.CsgAppDetailsImpl
import java.io.File

/**
 * What the app asks of the device: network, root, its own version.
 */
object CsgSystemUtils {

    @JvmStatic
    fun isNetworkConnected(): Boolean {
        val manager = MainApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** A su binary in one of the usual places means the device is rooted. */
    @JvmStatic
    fun isDeviceRooted(): Boolean =
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")
            .any { File(it).exists() }

    @JvmStatic
    fun getAppVersion(): String = CsgAppDetailsImpl().version

    /** What the device lets the app use: the camera unless a device policy turns it off. */
    val featureSettings: FeatureSettings
        get() = FeatureSettings(!(MainApplication.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).getCameraDisabled(null))

    class FeatureSettings(val isCameraEnabled: Boolean)
}
