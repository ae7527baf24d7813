package com.dorvetor.petram.ui.misc

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Accelerometer listener that reports shakes: a jolt above SHAKE_THRESHOLD_GRAVITY g counts,
 * jolts closer than SHAKE_SLOP_TIME_MS apart count once, and the count starts over after
 * SHAKE_COUNT_RESET_TIME_MS without one.
 */
class ShakeDetector : SensorEventListener {
    interface OnShakeListener {
        fun onShake(count: Int)
    }

    private var listener: OnShakeListener? = null
    private var shakeTimestamp: Long = 0
    private var shakeCount = 0

    fun setOnShakeListener(listener: OnShakeListener) {
        this.listener = listener
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        val listener = this.listener ?: return
        val x = event.values[0] / SensorManager.GRAVITY_EARTH
        val y = event.values[1] / SensorManager.GRAVITY_EARTH
        val z = event.values[2] / SensorManager.GRAVITY_EARTH
        // At rest the force is about 1 g, whichever way the device lies.
        val gForce = sqrt(x * x + y * y + z * z)
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) return

        val now = System.currentTimeMillis()
        if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) return
        if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) shakeCount = 0

        shakeTimestamp = now
        shakeCount++
        listener.onShake(shakeCount)
    }

    companion object {
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        private const val SHAKE_SLOP_TIME_MS = 500
        private const val SHAKE_COUNT_RESET_TIME_MS = 3000
    }
}
