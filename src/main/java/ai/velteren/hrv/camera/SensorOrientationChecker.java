/*
 * Turns an event's x and y values into 0, 90, 180 or 270 in orientation, with -5 and 5 as band
 * edges: x 0.3 and y 9.6 give 0, and x -9 and y 1 give 90. A reading in no band, such as x 6 and y
 * 6, or any value exactly at an edge, keeps the previous angle; orientation starts at 0.
 */
package ai.velteren.hrv.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class SensorOrientationChecker {

    private int orientation;

    private class Listener implements SensorEventListener {

        SensorOrientationChecker owner;

        @Override
        @SuppressWarnings("SuspiciousNameCombination")
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            if ((x < 5f && x > -5f) && y > 5f) {
                owner.orientation = 0;
            } else if (x < -5f && (y < 5f && y > -5f)) {
                owner.orientation = 90;
            } else if ((x < 5f && x > -5f) && y < -5f) {
                owner.orientation = 180;
            } else if (x > 5f && (y < 5f && y > -5f)) {
                owner.orientation = 270;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

}
