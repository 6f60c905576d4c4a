/*
 * Looks up the accelerometer once when constructed, and between enable and disable forwards the
 * first value of each reading to MGEInput.setOrientation at game rate. When the device has no
 * sensor service or no accelerometer, enable and disable do nothing, so callers need no checks of
 * their own. The caller pairs the two calls with the activity's resume and pause.
 */
package com.norrivik.mge;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Feeds the accelerometer's x axis to MGEInput.setOrientation while the activity is resumed, so
 * the engine learns when the device is turned over.
 */
public class MGEAccelerometer implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;

    public MGEAccelerometer(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // This is null when there is no sensor service, which leaves the listener idle for the
        // object's whole life.
        mAccelerometer = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public void enable() {
        if (mAccelerometer != null)
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void disable() {
        // unregisterListener(this) drops every sensor this listener holds, and here that is only
        // the accelerometer.
        if (mAccelerometer != null)
            mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        MGEInput.setOrientation(event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
