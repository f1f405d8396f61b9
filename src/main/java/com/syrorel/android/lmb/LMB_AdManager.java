package com.syrorel.android.lmb;

import android.app.Activity;

/**
 * Interface for all Ad management classes
 */
public interface LMB_AdManager {
	/**
	 * initialize the AdMob SDK
	 */
	public void initAdMob();
	
	/**
	 * bring the ad to front in the game
	 */
	public void bringAdToFront();
	
	/**
	 * set the activity that holds the ad views
	 * @param activity
	 */
	public void setActivity(Activity activity);
	
	/**
	 * MoveAd to the direction
	 * 0 for bottom, any other value for top
	 * @param inDirection
	 */
	public void moveAd(int inDirection);
}
