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
	public AdView(Context context)
	{
		super(context);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Asks for a new ad; the stand-in has none, it only redraws itself. */
	public void requestFreshAd()
	{
		invalidate();
	}

	/** Drops what the view showed. */
	public void cleanup()
	{
		clearAnimation();
	}
}
