/*
 * Runs the home screen, starting with a logo splash. initLogo plays a 3000 ms animation on the
 * logo, and its end, delivered to onAnimationEnd, calls initHomeScreen. initHomeScreen hides the
 * logo, builds the pressed and unpressed backgrounds, sizes the clouds and settings button,
 * registers the touch listeners and starts the cloud animations. onTouch tracks a press on the
 * start and settings buttons with mSelected and mSettingsSelected, swapping images as the finger
 * moves in or out. It switches view only on a release inside the button.
 */
package com.syrorel.android.lmb;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.xgn.XGN;

import java.util.Hashtable;

public class LMB_HomeScreenController extends LMB_ViewController implements View.OnTouchListener, Animation.AnimationListener, View.OnClickListener {
	Bitmap mBackgroundSelected, mBackgroundUnselect;
	
	/**
	 * Kept so onAnimationEnd can tell the logo animation apart from the cloud animations.
	 */
	Animation logoScreen;	
	boolean mSelected,mSettingsSelected = false,mFirstEntry = false;
	/**
	 * Maps each cloud animation to the view it hides when it ends; the logo animation is never
	 * stored here.
	 */
	Hashtable<Animation, View> mAnimationTable = new Hashtable<Animation, View>();
	
	LMB_ViewMgr mContext;

	
	public LMB_HomeScreenController(LMB_ViewMgr inContext, ViewGroup inParentLayout) {
		super(inContext, inParentLayout);
		mContext      = inContext;


	}
	


	public void initLogo(){
		ImageView logoView =(ImageView) mContext.findViewById(RDecoder.instance().decode("id", "xmglogo"));
		// All four deltas are zero, so the logo does not move; the animation only acts as a 3000
		// ms timer whose end starts initHomeScreen.
		logoScreen = new TranslateAnimation(0,0, 0, 0);
		logoScreen.setDuration(3000);
		logoScreen.setAnimationListener(this);
		logoView.startAnimation(logoScreen);
		logoView.bringToFront();
		mFirstEntry = true;
	}

	public void initHomeScreen()
	{
		ImageView logo = (ImageView) mContext.findViewById(RDecoder.instance().decode("id", "xmglogo"));
		logo.setVisibility( View.GONE );
		DebugMsg.print( "Home Screen On Create" );
		Button    settings_btn   = (Button) findViewById(RDecoder.instance().decode("id", "settingsbutton"));
		Button    subscribe_btn  = (Button) findViewById(RDecoder.instance().decode("id", "startbtn"));
		ImageView rClloudBtn     = (ImageView) findViewById(RDecoder.instance().decode("id", "rightcloud"));
		ImageView lClloudBtn     = (ImageView) findViewById(RDecoder.instance().decode("id", "leftcloud"));
		
		// menu2 is shown while the start button is held, menu1 otherwise.
		mBackgroundSelected = fullScreenImage(RDecoder.instance().decode("drawable", "menu2"));
		mBackgroundUnselect = fullScreenImage(RDecoder.instance().decode("drawable", "menu1"));
		
		// The right cloud is 90% of the screen width and the left 80%; on a 480 px wide screen
		// that is 432 and 384 px.
		resizeImageView(RDecoder.instance().decode("drawable", "cloudb"),   RDecoder.instance().decode("id", "rightcloud"), (int)(mScreenWidth*0.9), mScreenHeight);
		resizeImageView(RDecoder.instance().decode("drawable", "clouda"),   RDecoder.instance().decode("id", "leftcloud"),  (int)(mScreenWidth*0.8), mScreenHeight);
		

		setListeners();
		setTransparent(subscribe_btn);
		setTransparent(rClloudBtn);
		setTransparent(lClloudBtn);
		
	    
		// The settings button is a square one seventh of the screen height, e.g. 800 / 7 = 114 px.
		settings_btn.setHeight( (mScreenHeight)/7 );
		settings_btn.setWidth ( (mScreenHeight)/7 );
		
		
		Animation rightCloudBtnAnimation =  AnimationUtils.loadAnimation(mOwner, RDecoder.instance().decode("anim", "rightcloudanim"));
		Animation leftCloudBtnAnimation  =  AnimationUtils.loadAnimation(mOwner, RDecoder.instance().decode("anim", "leftcloudanim"));
		
		mAnimationTable.put(rightCloudBtnAnimation, rClloudBtn);
		mAnimationTable.put(leftCloudBtnAnimation,  lClloudBtn);
		
		rightCloudBtnAnimation.setAnimationListener(this);
		leftCloudBtnAnimation.setAnimationListener(this);
		
		rClloudBtn.startAnimation(rightCloudBtnAnimation);
		lClloudBtn.startAnimation(leftCloudBtnAnimation);
		
		// The promo button is shown and wired to onClick only once the game has been completed.
		if (LMB_Settings.getInstance().isGameCompleted()){
			Button btn =(Button) findViewById(RDecoder.instance().decode("id","xmg_button"));
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}
	}
	protected void setListeners() {
		Button settings_btn = (Button) findViewById(RDecoder.instance().decode("id", "settingsbutton"));
		Button startbtn     = (Button) findViewById(RDecoder.instance().decode("id", "startbtn"));
		
		settings_btn.setOnTouchListener(this);	
		startbtn.setOnTouchListener(this);
	}
	@Override
	public void onClick(View v) {
	       DebugMsg.print( "Home Screen Controller Clicked" );
	       if( v.getId() == RDecoder.instance().decode("id", "startbtn")) {
	           	DebugMsg.print( "Start Button Clicked" );
	           	
	       }
			if (v.getId() == RDecoder.instance().decode("id", "xmg_button"))
			{
				DebugMsg.print( "Promo Button Clicked" );
				XGN.getSharedInstance().logUserPath( "Promo Screen" );
				switchView( RDecoder.instance().decode("layout", "promo_screen") );

	  		}

		}
	
	/**
	 * Returns true when the touch's raw screen position lies inside the view's hit rectangle;
	 * release and move handling use it to see if the finger is still over the button.
	 */
	public boolean intersetRect(View v, MotionEvent event)
	{
		Rect rect = new Rect();
		v.getHitRect(rect);
		return ((rect != null && rect.contains((int)event.getRawX(),(int)event.getRawY())) ? true:false);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
       DebugMsg.print( "Home Screen Controller Touched" );
       if( v.getId() ==  RDecoder.instance().decode("id", "startbtn")) {
			ImageView background = (ImageView) findViewById(RDecoder.instance().decode("id","intropage"));

			switch (event.getAction())
			{
				
				// Returning true consumes the event, and the pressed background stays until a move
				// or release changes it.
				case MotionEvent.ACTION_DOWN:
					background.setImageBitmap(mBackgroundSelected);
					mSelected = true;
					return true;
				// Release always restores the unpressed background, but it opens the main menu
				// only if the finger is still over the button, so sliding off cancels the press.
				case MotionEvent.ACTION_UP:
					background.setImageBitmap(mBackgroundUnselect);
					mSelected = false;
					if (intersetRect(v, event))
					{
						XGN.getSharedInstance().logUserPath( "Main Menu" );
						switchView(RDecoder.instance().decode("layout", "main_menu_screen"));
					}
					return true;
				// The image changes only when the finger crosses the button's edge, not on every
				// move.
				case MotionEvent.ACTION_MOVE:
					if (mSelected && !intersetRect(v, event))
					{
						background.setImageBitmap(mBackgroundUnselect);
						mSelected = false;
					}
					else if(!mSelected && intersetRect(v, event))
					{
						background.setImageBitmap(mBackgroundSelected);
						mSelected = true;
					}
					return true;
		
			}
       }
       else if( v.getId() == RDecoder.instance().decode("id", "settingsbutton")) {
      	 	 // The settings button follows the same press pattern, but it swaps the button's own
      	 	 // background drawable instead of the page image.
      	 	 Button btn = (Button) findViewById(RDecoder.instance().decode("id", "settingsbutton"));
      	 	
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				btn.setBackgroundResource(RDecoder.instance().decode("drawable", "settings_down"));
				mSettingsSelected = true;
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				btn.setBackgroundResource(RDecoder.instance().decode("drawable", "settings_btn"));
				mSettingsSelected = false;
				if (intersetRect(v, event))
				{
					XGN.getSharedInstance().logUserPath( "Settings" );
					switchView(RDecoder.instance().decode("layout", "settings_screen"));
				}
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (mSettingsSelected && !intersetRect(v, event))
				{
					btn.setBackgroundResource(RDecoder.instance().decode("drawable", "settings_btn"));
					mSettingsSelected = false;
				}
				else
				{
					if (!mSettingsSelected && intersetRect(v, event))
					{
						btn.setBackgroundResource(RDecoder.instance().decode("drawable", "settings_down"));
						mSettingsSelected = true;
					}
				}
				return true;
			}
       }
		// Other views and unhandled actions, such as ACTION_CANCEL, return false and leave the
		// image and flag as they are.
		return false;
	}

	@Override
	protected void load() {
		
	}

	@Override
	protected void unload() {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	
		// Only the logo and the two cloud animations have this listener, so any animation that is
		// not the logo is found in mAnimationTable.
		if(animation.equals(logoScreen)){
			initHomeScreen();
		}else{
			mAnimationTable.get(animation).setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
