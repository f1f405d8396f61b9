/*
 * Activity that shows a loading screen sized to the display, builds an LMB_GameView, and starts
 * BasicThread1 to initialize that view off the UI thread using the level path from the launching
 * intent. The thread posts runnables to mHandler so that the UI thread can wire the pause-screen
 * buttons to the view's updateManager. It then polls until the loading image is touched and posts
 * the step that adds the game view to the layout. onResume and onPause forward to the view once it
 * is initialized, start or end the XGN shared session, and acquire or release a full wake lock.
 * configureUI must run before the thread starts, because the thread looks up views in the layout
 * that configureUI sets.
 */
package com.syrorel.android.opengl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrorel.android.lmb.LMB_AdManager;
import com.syrorel.android.lmb.RDecoder;
import com.syrorel.android.lmb.RestartGameException;
import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;
import com.syrorel.xgn.XGN;

public class LMB_GameController extends Activity 
{
	public Handler mHandler;
	public LMB_GameView    glSurface;
	
	private boolean fromMenu;
	
	private PowerManager.WakeLock wakeLock;
	
	private LMB_AdManager mAdManager;

	/**
	 * Initializes the view.
	 * 
	 * @param savedInstanceState
	 *            the saved state of the Activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The default handler covers every thread without its own handler, so it is installed
		// before any other work in onCreate.
		Thread.setDefaultUncaughtExceptionHandler(new RestartGameException());
		super.onCreate(savedInstanceState);

		configureUI();
		
		try
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen and CPU on while the game is in the foreground. If
			// creation fails, wakeLock stays null, and the acquire and release calls are each
			// wrapped in a try block for that case.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "LMB_GameController");
		}
		catch (Exception e)
		{
			// Wake lock not available; continue without it.
		}
		
		// A Handler created here is bound to the UI thread's Looper, so runnables posted from
		// BasicThread1 run where views may be changed.
		mHandler = new Handler();
		
		try
		{
			// create new glSurface-view
			glSurface = new LMB_GameView(this);
			this.registerForContextMenu(glSurface);
			
			BasicThread1 thread = new BasicThread1();
			thread.start();
			
			if(LMB_CompileTimeCondition.LITE_VERSION)
			{
				try
				{
					// The lite class is loaded by name, so this code holds no compile-time
					// reference to it.
					mAdManager = ((LMB_AdManager)Class.forName("com.syrorel.android.lmb.LMB_AdManagerLite").newInstance());
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				mAdManager.setActivity(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The first onResume after onCreate sees true, clears the flag and skips startSession;
		// later resumes start a session.
		fromMenu = true;
	}

	/**
	 * This method calculate the optimal size of each view according to the
	 * device used at run time and adjust the size of each view. (i.e. images
	 * used in different views).
	 */
	private void configureUI()
	{
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// Setup level loading screen
		this.setContentView(RDecoder.instance().decode("layout", "loading_screen"));
		// Get level name
		Intent data = this.getIntent();
		// The path keeps its leading slash; a path such as "/v02_x" matches the v02 branch below
		// and gets the helpv02 background.
		String mapname = data.getData().getPath();
		
		ImageView mNowLoadingImage = (ImageView) findViewById(RDecoder
				.instance().decode("id", "nowloading"));
		ImageView mLoadingTextImage = (ImageView) findViewById(RDecoder
				.instance().decode("id", "loadingtext"));
		ImageView mLoadingTextImageMid = (ImageView) findViewById(RDecoder
				.instance().decode("id", "loadingtext_mid"));

		// Default text box is a quarter of the height by an eighth of the width; on an 800x480
		// display that is 120x100, and the mid image gets the same size.
		int v1h = display.getHeight() / 4;
		int v1w = display.getWidth() / 8;
		int mh = v1h;
		int mw = v1w;

		if (mapname.contains("v01"))
		{
			mNowLoadingImage.setBackgroundResource(RDecoder.instance().decode(
					"drawable", "helpv01"));		
		}
		else if (mapname.contains("v02"))
		{
			mNowLoadingImage.setBackgroundResource(RDecoder.instance().decode(
					"drawable", "helpv02"));
		}
		else if (mapname.contains("v03"))
		{
			mNowLoadingImage.setBackgroundResource(RDecoder.instance().decode(
					"drawable", "helpv03"));
		}
		else
		{
			// Levels without a v01–v03 marker show the generic background and the centred text
			// image instead of the lower one.
			mNowLoadingImage.setBackgroundResource(RDecoder.instance().decode(
					"drawable", "loading_bckgrnd"));
			mLoadingTextImageMid.setVisibility(View.VISIBLE);
			mLoadingTextImage.setVisibility(View.GONE);
			
			v1h = display.getHeight() / 4;
			// Both sizes derive from height here; a height of 480 gives 120x60 for the text and
			// 240x120 for the mid image.
			v1w = display.getHeight() / 8;
			
			mh = display.getHeight() / 2;
			mw = display.getHeight() / 4;
		}
		
		// Equal minimum and maximum values pin each dimension, and adjustViewBounds lets the image
		// scale within them.
		mLoadingTextImage.setAdjustViewBounds(true);
		mLoadingTextImageMid.setAdjustViewBounds(true);
		mLoadingTextImageMid.setMaxHeight(mh);
		mLoadingTextImageMid.setMinimumHeight(mh);
		mLoadingTextImageMid.setMaxWidth(mw);
		mLoadingTextImageMid.setMinimumWidth(mw);
		mLoadingTextImage.setMaxHeight(v1h);
		mLoadingTextImage.setMinimumHeight(v1h);
		mLoadingTextImage.setMaxWidth(v1w);
		mLoadingTextImage.setMinimumWidth(v1w);
		
		RelativeLayout mPauseScreen = (RelativeLayout) findViewById(RDecoder
				.instance().decode("id", "pause_screen"));
		mPauseScreen.setBackgroundColor(Color.BLACK);

		// Adjust size for pause_screen items
		ImageView paused_title = (ImageView) findViewById(RDecoder.instance()
				.decode("id", "paused_title"));
		paused_title.setAdjustViewBounds(true);
		// On an 800x480 display the title is pinned to 320 px tall and 360 px wide.
		paused_title.setMaxHeight(display.getHeight() * 2 / 3);
		paused_title.setMinimumHeight(display.getHeight() * 2 / 3);
		paused_title.setMaxWidth((int) (display.getWidth() * 0.45));
		paused_title.setMinimumWidth((int) (display.getWidth() * 0.45));

		ImageButton resumeBtn = (ImageButton) findViewById(RDecoder.instance()
				.decode("id", "resume_button"));
		resumeBtn.setAdjustViewBounds(true);
		// The cast truncates: 480 * 0.25 gives 120 px height and 800 * 0.24 gives 192 px width,
		// the same for all three buttons.
		resumeBtn.setMaxHeight((int) (display.getHeight() * 0.25));
		resumeBtn.setMinimumHeight((int) (display.getHeight() * 0.25));
		resumeBtn.setMaxWidth((int) (display.getWidth() * 0.24));
		resumeBtn.setMinimumWidth((int) (display.getWidth() * 0.24));

		ImageButton restartBtn = (ImageButton) findViewById(RDecoder.instance()
				.decode("id", "restart_button"));
		restartBtn.setAdjustViewBounds(true);
		restartBtn.setMaxHeight((int) (display.getHeight() * 0.25));
		restartBtn.setMinimumHeight((int) (display.getHeight() * 0.25));
		restartBtn.setMaxWidth((int) (display.getWidth() * 0.24));
		restartBtn.setMinimumWidth((int) (display.getWidth() * 0.24));

		ImageButton quitBtn = (ImageButton) findViewById(RDecoder.instance()
				.decode("id", "quit_button"));
		quitBtn.setAdjustViewBounds(true);
		quitBtn.setMaxHeight((int) (display.getHeight() * 0.25));
		quitBtn.setMinimumHeight((int) (display.getHeight() * 0.25));
		quitBtn.setMaxWidth((int) (display.getWidth() * 0.24));
		quitBtn.setMinimumWidth((int) (display.getWidth() * 0.24));
	}


	/**
	 * Avoid pressing menu button to open options menu
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// super is never called, so the Activity's default handling runs for no key code,
		// including back.
		return false;
	}

	/**
	 * Avoid pressing search or keydown to open search tab, voice command
	 */
	@Override
	public boolean onSearchRequested()
	{
		return false;
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// initialize runs on BasicThread1, so the activity can resume or pause while the view is
		// still loading; the flag keeps those calls from reaching an unready view.
		if (glSurface.isInitilaized)
		{
			glSurface.onResume();
		}
		
		XGN xgn = XGN.getSharedInstance();
		xgn.setCurrentContext(this);
		
		if (!fromMenu)
		{
			xgn.startSession();
		}
		else
		{
			fromMenu = false;
		}
		
		try
		{
			wakeLock.acquire();
		}
		catch (Exception e)
		{
			// To catch exceptions if device doesn't support wakeLock
			// So that the game doesn't crash on this device
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (glSurface.isInitilaized)
		{
			glSurface.onPause();
		}
		
		// While the game is not over, pausing ends the session that onResume started.
		if (!glSurface.isGameOver())
		{
			XGN.getSharedInstance().endSession();
		}
		
		try
		{
			wakeLock.release();
		}
		catch (Exception e)
		{
			// To catch exceptions if device doesn't support wakeLock
			// So that the game doesn't crash on this device
		}
	}
	
	/**
	 * Background loader: it initializes the game view, then acts as the loading image's touch
	 * listener and polls its own flag to detect the touch.
	 */
	class BasicThread1 extends Thread implements View.OnTouchListener
	{
		/**
		 * Written by onTouch on the UI thread and read by the polling loop in run.
		 */
		private boolean clicked = false;

		@Override
		public void run()
		{
			Thread.setDefaultUncaughtExceptionHandler(new RestartGameException());
			// Initialize the game view in the background, then wait for a
			// touch on the loading screen before showing it via the Handler.
			try {
				Intent data = LMB_GameController.this.getIntent();
				String stageName = data.getData().getPath();
				// substring(1) strips the leading slash, so "/v01_x" becomes "v01_x".
				glSurface.initialize(stageName.substring(1));
				
				final ImageView mNowLoadingImage = (ImageView) findViewById(RDecoder
						.instance().decode("id", "nowloading"));
				mNowLoadingImage.setOnTouchListener(this);
				
				// The first post swaps the loading text for the touch-to-play prompt and hooks the
				// buttons. The pause button uses a click listener, while resume, restart and quit
				// use touch listeners on the same updateManager.
				mHandler.post(new Runnable() {
			        @Override
			        public void run() {
			        	ImageView mLoadingTextImage = (ImageView) findViewById(RDecoder
								.instance().decode("id", "loadingtext"));
						ImageView mLoadingTextImageMid = (ImageView) findViewById(RDecoder
								.instance().decode("id", "loadingtext_mid"));
			        	mLoadingTextImage.setBackgroundResource(RDecoder.instance().decode(
								"drawable", "touch_to_play"));		
			        	mLoadingTextImage.setVisibility(View.VISIBLE);
						mLoadingTextImageMid.setVisibility(View.GONE);
						
						ImageButton btn_pause = (ImageButton) findViewById(RDecoder
								.instance().decode("id", "pause_btn"));
						btn_pause.setOnClickListener(glSurface.updateManager);
						
						ImageButton btn_resume = (ImageButton) findViewById(RDecoder
								.instance().decode("id", "resume_button"));
						btn_resume.setOnTouchListener(glSurface.updateManager);
						
						ImageButton btn_restart = (ImageButton) findViewById(RDecoder
								.instance().decode("id", "restart_button"));
						btn_restart.setOnTouchListener(glSurface.updateManager);
						
						ImageButton btn_quit = (ImageButton) findViewById(RDecoder
								.instance().decode("id", "quit_button"));
						btn_quit.setOnTouchListener(glSurface.updateManager);
						}
			    });
				
				
				// Checks the flag every 100 ms. Only one reveal runnable is posted, and break then
				// ends the thread.
				while (true)
				{
					if (clicked)
					{
						// Update the screen from the Background-Thread,
						// simply by using the Handler
						mHandler.post(new Runnable() {
					        @Override
					        public void run() {
					        	// Show the game view on top of the loading view.
								ViewGroup viewLayout = (ViewGroup) findViewById(RDecoder
										.instance().decode("id", "loading_layout"));
								// The GL view is added on top of the loading content, so the pause
								// button and the ad must be brought to the front afterwards to
								// stay visible.
								viewLayout.addView(glSurface);
								

								ImageButton btn_pause = (ImageButton) findViewById(RDecoder
										.instance().decode("id", "pause_btn"));
								btn_pause.bringToFront();
								btn_pause.setVisibility(View.VISIBLE);
								if(LMB_CompileTimeCondition.LITE_VERSION)
								{
									mAdManager.bringAdToFront();
									mAdManager.moveAd(1);
								}
					        	}
					    });
						break;
					}
					else
					{
						Thread.sleep(100);
					}
				}
				
			} catch (Exception e) {
				// An exception from initialize or sleep ends the thread here, and the game view is
				// then never added to the layout.
				e.printStackTrace();
			}
			
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Any touch event, including the first down event, sets the flag; returning true
			// consumes the event.
			clicked = true;
			return true;
		}
	}
}
