package com.soltavia.csg4.modules.call

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.prireto.sc3.commons.ProximityType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners whether something is near the screen (the phone at the ear). The sensor is
 * listened to only while there are listeners; without a proximity sensor nothing is told.
 */
class CsgProximitySensor(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val listeners = CopyOnWriteArrayList<(ProximityType) -> Unit>()

    @Synchronized
    fun addListener(listener: (ProximityType) -> Unit) {
        if (listeners.isEmpty() && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: (ProximityType) -> Unit) {
        if (listeners.remove(listener) && listeners.isEmpty()) sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // near when the distance is below the sensor's range
        val type = if (event.values[0] < (sensor?.maximumRange ?: 0f)) ProximityType.NEAR else ProximityType.FAR
        listeners.forEach { it(type) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
