/*
 * Holds a proximity-screen-off wake lock when the device and platform allow one, and lets callers
 * take it and drop it. The constructor decides everything once. It needs a proximity sensor, the
 * proximity feature flag and a true answer from the power manager's level check, which is looked
 * up by reflection. If any of these is missing, wakeLock stays null and wakeLockSupported stays
 * false, so acquireWakeLock and releaseWakeLock do nothing.
 */
package com.prireto.sc3.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.prireto.sc3.MainApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WakeLockController {
    public PowerManager.WakeLock wakeLock;
    public PowerManager powerManager;
    public boolean wakeLockSupported;

    public WakeLockController() {
        wakeLock = null;
        wakeLockSupported = false;
        Context context = MainApplication.getAppContext();
        SensorManager sensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PackageManager packageManager = context.getPackageManager();
        powerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
        if (proximitySensor != null) {
            // The proximity wake lock level and its support check are looked up by reflection
            int wakeLockLevel = 0;
            // If the field is missing or cannot be read, the level stays 0 and the support check
            // below runs with 0.
            try {
                Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                if (field != null) {
                    wakeLockLevel = ((Integer) field.get(null)).intValue();
                }
            }
            catch (Exception exception) {
                exception.getMessage();
            }
            // Reset here so that a missing feature or any failure in the reflective call leaves
            // the lock unsupported.
            wakeLockSupported = false;
            if (packageManager.hasSystemFeature(packageManager.FEATURE_SENSOR_PROXIMITY)) {
                try {
                    Class<?> powerManagerClass = powerManager.getClass();
                    Method isWakeLockLevelSupported = powerManagerClass.getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE);
                    wakeLockSupported = ((Boolean) isWakeLockLevelSupported.invoke(powerManager, wakeLockLevel)).booleanValue();
                }
                catch (Exception exception) {
                    // Treated as not supported
                }
            }
            if (wakeLockSupported) {
                wakeLock = powerManager.newWakeLock(wakeLockLevel, "proximity_screen_off_wake_lock");
                // The lock is not reference counted, so one release frees it however many acquire
                // calls came before; the isHeld guards also stop a second acquire.
                wakeLock.setReferenceCounted(false);
            }
        }
    }

    /**
     * Synchronized on this instance, together with releaseWakeLock, so the isHeld check and the
     * acquire or release that follows happen as one step.
     */
    public synchronized void acquireWakeLock() {
        if ((wakeLock != null) && (wakeLockSupported) && (!wakeLock.isHeld())) {
            wakeLock.acquire();
        }
    }

    public synchronized void releaseWakeLock() {
        if ((wakeLock != null) && (wakeLockSupported) && (wakeLock.isHeld())) {
            wakeLock.release();
        }
    }
}
