/*
 * Stand-in for AdMob's AdView: the ad service is not rebuilt here.
 * A plain View that layouts inflate; it shows no ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private int mAdRequests = 0;

	public AdView(Context context)
	{
		super(context);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Asks for a new ad; the stand-in only counts the requests. */
	public void requestFreshAd()
	{
		mAdRequests++;
	}

	/** Drops the shown ad. */
	public void cleanup()
	{
		mAdRequests = 0;
	}
}
