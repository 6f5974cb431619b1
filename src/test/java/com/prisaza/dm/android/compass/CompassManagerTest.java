/*
 * Checks that CompassManager turns accelerometer and magnetometer readings into azimuths in
 * degrees and delivers them to its listener only between onResume and onPause. Robolectric's
 * shadow sensor manager holds both sensors and pushes each event to whatever listeners are
 * registered at that moment. So a reading reaches the compass only while it is subscribed.
 */
package com.prisaza.dm.android.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassManagerTest {

    @Test
    public void azimuthFromSensorsWhileResumed() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        List<Float> azimuths = new ArrayList<>();
        CompassManager compass = new CompassManager(context);
        // azimuths::add boxes each float into the list, so the list's size counts how many
        // azimuths were delivered.
        compass.setCompassListener(azimuths::add, 16);

        compass.onResume();
        // Lying flat; north is along the device's -x axis, so its top points east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-22, 0, -40}).build());
        // Once both sensors have reported, exactly one azimuth is expected, within half a degree
        // of 90.
        assertEquals(1, azimuths.size());
        assertEquals(90f, azimuths.get(0), 0.5f);
        // Top pointing west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{22, 0, -40}).build());
        // Only the magnetometer reported again, so this azimuth reuses the last gravity reading.
        // Flipping the sign of the field's x part turns the heading by 180 degrees, from 90 to
        // 270.
        assertEquals(270f, azimuths.get(1), 0.5f);

        compass.onPause();
        // After onPause this reading must not reach the listener, so the count stays at two.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 22, -40}).build());
        assertEquals(2, azimuths.size());
    }
}
