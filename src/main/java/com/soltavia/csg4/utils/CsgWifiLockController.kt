package com.soltavia.csg4.utils

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The Wi-Fi lock a call holds so the radio stays up while the screen is off.
 */
class CsgWifiLockController(context: Context) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Suppress("DEPRECATION")
    val wifiLock: WifiManager.WifiLock =
        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "csg_call").apply { setReferenceCounted(false) }
}
