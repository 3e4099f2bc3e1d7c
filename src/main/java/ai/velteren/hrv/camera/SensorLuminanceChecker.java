/*
 * Keeps the most recent reading of the device's default light sensor: startListening registers
 * this object with the sensor service at normal delay, onSensorChanged stores each light event's
 * first value, and stopListening unregisters it. getLuminance returns that value, which is 0 until
 * a first event arrives.
 */
package ai.velteren.hrv.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorLuminanceChecker implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor luminanceSensor;
    private float luminance;

    SensorLuminanceChecker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        luminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    float getLuminance() {
        return luminance;
    }

    void startListening() {
        sensorManager.registerListener(this, luminanceSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void stopListening() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // For light sensors Android reports illuminance in lux in values[0].
            luminance = event.values[0];
        }
    }
}
