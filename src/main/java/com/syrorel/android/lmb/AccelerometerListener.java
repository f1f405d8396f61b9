package com.syrorel.android.lmb;

public interface AccelerometerListener {

	/**
	 * Triggers when the acceleration changes
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	void onAccelerationChanged(float x, float y, float z);
	
	/**
	 * Triggers when device is shaken
	 * @param force
	 */
	void onShake(float force);
}
