/*
 * Turns orientation sensor readings into azimuth callbacks. The usual order is: construct it, set
 * the callback, call start to register at UI rate, then call stop to unregister. onSensorChanged
 * calls the callback without a null check, so setOnOrientationListener must be called before
 * start.
 */
package com.garneno.gpsfind.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 方向传感器: reports the phone's azimuth in degrees (0..360, 0 = north) on each sensor change.
 */
public class MyOrientationListener implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Only one callback is held; setting another replaces it.
     */
    private OnOrientationListener onOrientationListener;

    public MyOrientationListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnOrientationListener(OnOrientationListener onOrientationListener) {
        this.onOrientationListener = onOrientationListener;
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // SENSOR_DELAY_UI asks for a rate suited to screen updates, not to fast sampling.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        // Unregisters this listener from every sensor it was registered for, so a later start
        // registers afresh.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the orientation sensor is registered; values[0] is its azimuth.
        onOrientationListener.onOrientationChanged(event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnOrientationListener {
        /**
         * x is the azimuth in degrees, taken straight from values[0].
         */
        void onOrientationChanged(float x);
    }
}
