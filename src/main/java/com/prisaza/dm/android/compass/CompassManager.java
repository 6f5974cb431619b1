/*
 * Keeps copies of the latest accelerometer and magnetic field readings. On each new reading from
 * either sensor, it turns both into a rotation matrix and then an orientation, and sends the first
 * angle to the listener as the azimuth. setCompassListener must be called before onResume, because
 * registration reads the rate stored there. onPause unregisters both sensors with one call.
 */
package com.prisaza.dm.android.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the device's accelerometer and magnetic field sensors and gives the azimuth, in degrees
 * from north in [0, 360), to its listener. Listening runs between onResume and onPause.
 */
public class CompassManager implements SensorEventListener {

    public interface CompassListener {
        void onAzimuthChanged(float azimuth);
    }

    private final SensorManager sensorManager;
    private CompassListener listener;
    private int rateMs;
    /**
     * The event's values are copied in rather than kept, so the two readings stay paired even when
     * they arrive in separate events.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Set on a sensor's first reading and never cleared, so after onPause and onResume the old
     * readings still count until new ones arrive.
     */
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    public CompassManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * @param rateMs the time between sensor readings, in milliseconds
     */
    public void setCompassListener(CompassListener listener, int rateMs) {
        this.listener = listener;
        this.rateMs = rateMs;
    }

    public void onResume() {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                // The rate is given in microseconds, hence the factor 1000: 20 ms becomes 20000. A
                // device without one of the sensors registers only the other and then never
                // reports an azimuth.
                sensorManager.registerListener(this, sensor, rateMs * 1000);
            }
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        if (!hasGravity || !hasGeomagnetic || listener == null
                || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is in radians in [-π, π]. Adding 360 and taking the remainder maps the
        // degrees into [0, 360): -90 becomes 270, and 45 stays 45.
        float azimuth = (float) Math.toDegrees(orientation[0]);
        listener.onAzimuthChanged((azimuth + 360f) % 360f);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
