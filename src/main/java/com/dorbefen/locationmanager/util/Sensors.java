/*
 * Checks once whether the device has an accelerometer, gyroscope, magnetic field sensor and
 * significant-motion sensor, and keeps the four answers in one process-wide instance. Callers can
 * ask whether all four are present, or get a printable report made of TSLog box rows.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The motion sensors of the device that activity recognition relies on.
 */
public class Sensors {
    private static Sensors instance;

    private final boolean hasAccelerometer;
    private final boolean hasGyroscope;
    private final boolean hasMagnetometer;
    private final boolean hasSignificantMotion;

    /**
     * Synchronized so that two threads making the first call cannot build two instances. Holding
     * the application context keeps the instance from pinning whatever context the caller passed.
     */
    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * getDefaultSensor returns null when the device has no sensor of that type, so each flag is
     * true only if a default sensor exists. The check runs once, in this constructor.
     */
    private Sensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        hasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        hasGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        hasMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        hasSignificantMotion = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null;
    }

    /**
     * False as soon as any one of the four sensors is missing.
     */
    public boolean hasAllActivityRecognitionSensors() {
        return hasAccelerometer && hasGyroscope && hasMagnetometer && hasSignificantMotion;
    }

    /**
     * One row per sensor, labelled with the platform's string name for the type and ending in a
     * newline inside the row.
     */
    public String print() {
        return TSLog.boxRow(Sensor.STRING_TYPE_ACCELEROMETER + ": " + hasAccelerometer + "\n")
                + TSLog.boxRow(Sensor.STRING_TYPE_GYROSCOPE + ": " + hasGyroscope + "\n")
                + TSLog.boxRow(Sensor.STRING_TYPE_MAGNETIC_FIELD + ": " + hasMagnetometer + "\n")
                + TSLog.boxRow(Sensor.STRING_TYPE_SIGNIFICANT_MOTION + ": " + hasSignificantMotion + "\n");
    }
}
