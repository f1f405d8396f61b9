/*
 * Base for screens that work on a layout already inflated and owned by a view manager. The
 * constructor copies the screen size from the owner and indexes the layout's children by id, so
 * findViewById searches only that map. The bitmap helpers decode a resource, stretch it to a
 * target size and free the decoded original. onEnter runs onInit once per controller, and
 * switchView calls onExit before handing the id to the owner.
 */
package com.syrorel.android.lmb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.lmb.utils.LMB_Settings;

import java.util.HashMap;

public abstract class LMB_ViewController {
	protected LMB_ViewMgr mOwner;
	protected HashMap<Integer, View> mViewMap;
	protected LMB_Settings mSettings;
	boolean mIsInitialized;
	protected int mViewID;
	public ViewGroup mParentLayout;
	int mScreenWidth;
	int mScreenHeight;

	public LMB_ViewController(LMB_ViewMgr inOwner, ViewGroup inParentLayout) {
		mIsInitialized = false;
		mSettings = LMB_Settings.getInstance();
		mViewMap = new HashMap<Integer, View>();
		mOwner = inOwner;
		mParentLayout = inParentLayout;
		mScreenWidth = inOwner.mScreenWidth;
		mScreenHeight = inOwner.mScreenHeight;

		populateViewMap();
	}

	/**
	 * Only direct children are indexed, not nested ones; when two children share an id, the later
	 * one replaces the earlier in the map.
	 */
	protected void populateViewMap() {
		for (int i = 0; i < mParentLayout.getChildCount(); ++i) {
			mViewMap.put(mParentLayout.getChildAt(i).getId(), mParentLayout.getChildAt(i));
		}

	}

	public View findViewById(int id) {
		return mViewMap.get(id);
	}

	protected Bitmap fullScreenImage( int image )
	{
		Runtime.getRuntime().totalMemory();
		Runtime.getRuntime().freeMemory();
		Runtime.getRuntime().maxMemory();

		Bitmap bitmapOrg = BitmapFactory.decodeResource(mOwner.getResources(),image );

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		// Width and height scale separately, so aspect ratio is not kept; a 480x800 image on a
		// 720x1280 screen gives 1.5 and 1.6.
		float scaleWidth = ((float) mScreenWidth) / width;
		float scaleHeight = ((float) mScreenHeight) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,width, height, matrix, true);

		// free the original bitmap, unless createBitmap handed it back unscaled
		if( resizedBitmap != bitmapOrg )
			bitmapOrg.recycle();

		// The caller owns the returned bitmap.
		return resizedBitmap;
	}

	protected void fullScreenImageView(int image, int view )
	{
		resizeImageView( image,  view, mScreenWidth,  mScreenHeight );
	}

	protected void resizeImageView( int image, int view, int newWidth, int newHeight )
	{
		Bitmap bitmapOrg = BitmapFactory.decodeResource(mOwner.getResources(),image );
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,width, height, matrix, true);
		if( resizedBitmap != bitmapOrg )
			bitmapOrg.recycle();
		// wrap it in a drawable and show it in the image view
		BitmapDrawable bmd = new BitmapDrawable( resizedBitmap );
		// The id must belong to a direct child that is an ImageView, or the lookup gives null or
		// the cast fails.
		ImageView imageView = (ImageView) findViewById(view);
		imageView.setImageDrawable(bmd);
		// CENTER draws the bitmap at its own pixel size without further scaling, so the pre-scaled
		// size is what appears.
		imageView.setScaleType(ImageView.ScaleType.CENTER);

	}

	protected abstract void load();
	protected abstract void unload();

	public void switchView(int id)
	{
		// onExit runs before the owner switches, while this controller is still the current one.
		onExit();
		mOwner.switchView( id );
	}

	public  void onClick(View v){
		DebugMsg.print( "View Controller Clicked" );
	}

	protected void setTransparent(View view){
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	protected void onInit(){};

	public void onEnter(){
		// The flag is never cleared, so later entries skip onInit.
		if( !mIsInitialized )
		{
			onInit();
			mIsInitialized = true;
		}
	}

	protected void onExit(){
	};

}
