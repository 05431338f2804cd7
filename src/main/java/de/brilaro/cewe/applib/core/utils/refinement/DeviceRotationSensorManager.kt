package de.brilaro.cewe.applib.core.utils.refinement

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Follows the device's tilt through the rotation vector sensor while attached, for refinement
 * effects that move with the device.
 */
object DeviceRotationSensorManager : SensorEventListener {
    private var sensorManager: SensorManager? = null

    @Volatile
    private var rotation: FloatArray? = null

    @Synchronized
    fun attach(context: Context) {
        if (sensorManager != null) return
        val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        sensorManager = manager
    }

    @Synchronized
    fun detach() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        rotation = null
    }

    /**
     * Pitch and roll in radians, or null before the first reading.
     */
    @JvmStatic
    fun getCurrentSensorRotation(): FloatArray? = rotation?.copyOf()

    override fun onSensorChanged(event: SensorEvent) {
        val matrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        val orientation = SensorManager.getOrientation(matrix, FloatArray(3))
        rotation = floatArrayOf(orientation[1], orientation[2])
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
