/*
 * Turns a burst of sensor readings into a single shake callback. A reading counts when the summed
 * change of its three values since the last counted reading exceeds 20. Counted readings must
 * follow each other within 100 ms. Once four have been counted within 500 ms of the first, onShake
 * fires and the state resets.
 */
package com.pl.kstelm.gramwlotka.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import androidx.annotation.Nullable;

public class ShakeEventListener implements SensorEventListener {

    public long shakeStartTime = 0;
    public int shakeCount = 0;

    public float lastX = 0, lastY = 0, lastZ = 0;
    public long lastEventTime;

    @Nullable
    public OnShakeListener listener;

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        final float x = se.values[0];
        final float y = se.values[1];
        final float z = se.values[2];
        // The axes are summed before the difference is taken, so for example +15 on x and −15 on y
        // gives 0. The baseline moves only on counted readings and is zero after reset.
        final float diff = Math.abs(x + y + z - lastX - lastY - lastZ);
        if (diff > 20) {
            final long now = System.currentTimeMillis();
            if (shakeStartTime == 0) {
                shakeStartTime = now;
                lastEventTime = now;
            }
            // Example: counted readings at 0, 60, 120 and 180 ms reach four at 180 ms, under 500
            // ms, and fire. A gap of 100 ms or more resets the state instead, and that reading is
            // not counted.
            if (now - lastEventTime < 100) {
                lastEventTime = now;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;
                if (shakeCount >= 4) {
                    if (now - shakeStartTime < 500) {
                        if(listener != null) {
                            listener.onShake();
                        }
                        reset();
                    }
                }
            } else {
                reset();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final void reset() {
        shakeStartTime = 0;
        shakeCount = 0;
        lastEventTime = 0;
        lastX = lastY = lastZ = 0;
    }

    public interface OnShakeListener {
        void onShake();
    }
}
