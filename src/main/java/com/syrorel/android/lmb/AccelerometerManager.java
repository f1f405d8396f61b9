package com.syrorel.android.lmb;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the device's accelerometer and hands each reading to the
 * current AccelerometerListener, and a shake to its onShake.
 */
public class AccelerometerManager {
	private static Context mContext;
	private static SensorManager mSensorManager;
	private static AccelerometerListener mListener;
	private static boolean mRunning = false;

	/** Change of acceleration between two readings that counts as a shake */
	private static final float SHAKE_THRESHOLD = 15.0f;
	private static float mLastX, mLastY, mLastZ;
	private static boolean mHasLast = false;

	public AccelerometerManager(Context context) {
		mContext = context;
	}

	/**
	 * Registers a listener and starts listening to the accelerometer.
	 * A listener that was listening before is replaced.
	 */
	public static void startListening(AccelerometerListener listener) {
		stopListening();
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mListener = listener;
		mHasLast = false;
		mRunning = mSensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Stops listening to the accelerometer.
	 */
	public static void stopListening() {
		if (mRunning && mSensorManager != null) {
			mSensorManager.unregisterListener(sensorEventListener);
		}
		mRunning = false;
		mListener = null;
	}

	private static SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			AccelerometerListener listener = mListener;
			if (listener == null)
				return;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			if (mHasLast) {
				float force = Math.abs(x + y + z - mLastX - mLastY - mLastZ);
				if (force > SHAKE_THRESHOLD)
					listener.onShake(force);
			}
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mHasLast = true;
			listener.onAccelerationChanged(x, y, z);
		}
	};
}
