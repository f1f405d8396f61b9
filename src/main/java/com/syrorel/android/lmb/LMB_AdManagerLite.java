/*
 * Switches the in-game ad between two views, one at the top and one at the bottom of the
 * activity's layout. setActivity must run before bringAdToFront or moveAd, since both look views
 * up through mActivity; initAdMob does nothing here.
 */
package com.syrorel.android.lmb;

import android.app.Activity;
import android.view.View;

import com.admob.android.ads.AdView;
import com.syrorel.android.opengl.LMB_GameController;

public class LMB_AdManagerLite implements LMB_AdManager {
	Activity mActivity;
	@Override
	public void initAdMob()
	{
	}
	
	public void bringAdToFront()
	{
		AdView adView = (AdView) mActivity.findViewById(RDecoder.instance().decode("id","in_game_ad_top"));
		adView.bringToFront();
		adView = (AdView) mActivity.findViewById(RDecoder.instance().decode("id","in_game_ad_bottom"));
		adView.bringToFront();
	}

	@Override
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void moveAd(final int direction) {
		// The activity given to setActivity must be an LMB_GameController, since the view changes
		// are posted to its mHandler and run later on that handler's thread.
		LMB_GameController controller = (LMB_GameController) mActivity;
		controller.mHandler.post( new Runnable() {
			public void run() {
				AdView adTop = (AdView) mActivity.findViewById(RDecoder.instance().decode("id","in_game_ad_top"));
				AdView adBottom = (AdView) mActivity.findViewById(RDecoder.instance().decode("id","in_game_ad_bottom"));
				// Both ads are cleaned up before either is refreshed, so only the newly shown one
				// requests an ad.
				adTop.cleanup();
				adBottom.cleanup();
				// Direction 0 hides the top ad and shows a fresh bottom one; any other value, such
				// as 1, does the reverse.
				if ( direction == 0) {
					adTop.setVisibility( View.GONE );
					adBottom.requestFreshAd();
					adBottom.setVisibility( View.VISIBLE );
				}
				else {
					adBottom.setVisibility( View.GONE );
					adTop.requestFreshAd();
					adTop.setVisibility( View.VISIBLE );
				}
				
			}
		});
	}

}
