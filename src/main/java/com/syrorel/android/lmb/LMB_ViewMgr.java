/*
 * Hosts the menu screens of the app. onCreate inflates each menu layout in turn, keeps its root
 * ViewGroup and registers a controller for it in a map keyed by layout id, then shows either the
 * logo or, for a pending auto restart, jumps straight into the game. switchView swaps the visible
 * layout and notifies its controller. onResume reloads the controllers, starts menu music and
 * either opens a new XGN session or handles the return from a game. startGame unloads controllers
 * and launches LMB_GameController, with startingGame keeping onPause from ending the session
 * meanwhile.
 */
package com.syrorel.android.lmb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;
import com.syrorel.android.lmb.utils.DebugMsg;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.android.opengl.LMB_GameController;
import com.syrorel.xgn.XGN;

import java.util.HashMap;

public class LMB_ViewMgr extends Activity
{

    /**
     * Read from the default display in onCreate and copied into LMB_Settings.
     */
    int              mScreenWidth;
    int              mScreenHeight;
    /**
     * Keyed by the layout resource id resolved through RDecoder; switchView, onResume and
     * startGame look controllers up with those same ids.
     */
    HashMap<Integer, LMB_ViewController> mViewControllerMap;
    /**
     * Layout currently shown, set by switchView and reapplied on configuration changes.
     */
    ViewGroup        mCurrLayout;
    final int        Y_OFFSET = 10;
    boolean          firstEntry = true;
    /**
     * Set by startGame and cleared in onResume, which uses it to tell a return from the game apart
     * from a fresh start.
     */
    boolean          returnFromGame = false;

    private LMB_AdManager mAdManager;
    MediaPlayer mMediaPlayer;
    /**
     * True from startGame until the next onResume, so the pause caused by launching the game does
     * not end the XGN session.
     */
    private boolean startingGame;

    
    public LMB_ViewMgr(){
        mViewControllerMap = new HashMap<Integer, LMB_ViewController>(); 
    }

    public void onCreate(Bundle savedInstanceState)
    {
        DebugMsg.print("ViewMgr On Create");
        super.onCreate(savedInstanceState);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

        LMB_Settings settings = LMB_Settings.getInstance();
        settings.setOwner(this);
        settings.setScreenWidth(mScreenWidth);
        settings.setScreenHeight(mScreenHeight);

	// Determine lite version at runtime.
        if( getPackageName().equals("com.syrorel.android.lmb.lite")){
		// Static flag read below to decide whether the ad manager is created.
		LMB_CompileTimeCondition.LITE_VERSION = true;
	}

        // ------ Main menu screen set up --------------------------------------
        setContentView(RDecoder.instance().decode("layout", "main_menu_screen")); // main menu
        ViewGroup mainMenuLayout = (ViewGroup)findViewById(RDecoder.instance().decode("id", "mainmenu_layout"));
        LMB_MainMenuController mainMenu = new LMB_MainMenuController(this, mainMenuLayout);
        mViewControllerMap.put(RDecoder.instance().decode("layout", "main_menu_screen"), mainMenu);

        //------- set up settings screen ----------------------------------------
        setContentView(RDecoder.instance().decode("layout", "settings_screen"));
        ViewGroup settingsLayout = (ViewGroup)findViewById(RDecoder.instance().decode("id", "settings_layout"));
        mViewControllerMap.put(RDecoder.instance().decode("layout", "settings_screen"), new LMB_SettingsController(this, settingsLayout));

        //------- set up promo screen ----------------------------------------
        setContentView(RDecoder.instance().decode("layout", "promo_screen"));
        ViewGroup promoLayout = (ViewGroup)findViewById(RDecoder.instance().decode("id", "promo_layout"));
        mViewControllerMap.put(RDecoder.instance().decode("layout", "promo_screen"), new LMB_PromoController(this, promoLayout));

        //----- set up home screen ---------------------------------------------
        setContentView(RDecoder.instance().decode("layout", "home_screen"));
        ViewGroup homeScreenLayout = (ViewGroup)findViewById(RDecoder.instance().decode("id", "homescreen_layout"));
        LMB_HomeScreenController homeScreenController = new LMB_HomeScreenController(this, homeScreenLayout);
        mViewControllerMap.put(RDecoder.instance().decode("layout", "home_screen"), homeScreenController);
 
        if(LMB_CompileTimeCondition.LITE_VERSION){
	    try {
		// The lite ad manager is created by reflection from its class name.
		mAdManager = (LMB_AdManager)Class.forName("com.syrorel.android.lmb.LMB_AdManagerLite").newInstance();
	    }catch(Exception e){
		e.printStackTrace();
	    }
            mAdManager.initAdMob();
        }

        // Check settings for auto restart.
        String restartStage = LMB_Settings.getInstance().getRestartStage();
        // A null or "NONE" restart stage means a normal start; otherwise the stage is reset first,
        // so a later launch does not restart again, before the main menu is shown and the game
        // started.
        if(restartStage != null && !restartStage.equals("NONE")){
            LMB_Settings.getInstance().resetRestartStage();
            homeScreenController.initHomeScreen();
            firstEntry = false;
            switchView(RDecoder.instance().decode("layout", "main_menu_screen"));
            mainMenu.setCurrStage(restartStage);
            startGame(restartStage);
        }else{
            // Normal start-up
            homeScreenController.initLogo();
        }


    }

    public void onStart()
    {
        super.onStart();
        DebugMsg.print("ViewMgr On Start");
    }

    @Override
    public void onResume()
    {
    	// startSound stops any existing player before creating a new one, so repeated resumes do
    	// not stack music.
    	startSound();

        LMB_Settings.getInstance().setOwner(this);

        long totMem  = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long usedMem = totMem - freeMem;
        DebugMsg.print("After OnResumed: Total: " + totMem + " , Free: " + freeMem + " , Usage: " + usedMem);

        super.onResume();

       // Load all view controllers 
        mViewControllerMap.get(RDecoder.instance().decode("layout", "main_menu_screen")).load(); 
        mViewControllerMap.get(RDecoder.instance().decode("layout", "settings_screen")).load(); 
        mViewControllerMap.get(RDecoder.instance().decode("layout", "home_screen")).load();
        mViewControllerMap.get(RDecoder.instance().decode("layout", "promo_screen")).load();

        XGN xb = XGN.getSharedInstance();

        // Reset here so that an ordinary pause from now on ends the session.
        startingGame = false;
        xb.setCurrentContext(this); 
        if(returnFromGame){
            XGN.getSharedInstance().logUserPath("Main Menu");
	    returnFromGame = false;
            if(LMB_Settings.getInstance().shouldShowPromo()){
		// Load promo screen if needed.
                switchView(RDecoder.instance().decode("layout", "home_screen")); 
                Button promoButton = (Button) findViewById(RDecoder.instance().decode("id", "xmg_button"));
                promoButton.setVisibility(View.VISIBLE);
                promoButton.setOnClickListener(
                    (LMB_HomeScreenController) mViewControllerMap.get(RDecoder.instance().decode("layout", "home_screen")));
                switchView(RDecoder.instance().decode("layout", "promo_screen")); 
            }
            LMB_MainMenuController mainScreen = (LMB_MainMenuController) mViewControllerMap.get(RDecoder.instance().decode("layout", "main_menu_screen"));
            mainScreen.updateHighlight();

            xb.sendRemoteData();
        }else{
            // Any resume that is not a return from the game starts a new XGN session.
            xb.startSession();
        }
    }

    @Override
    public void onPause()
    {
        DebugMsg.print("ViewMgr on Pause");
        super.onPause();
        stopSound();
        // Skips ending the session when the pause comes from launching the game.
        if(!startingGame)
            XGN.getSharedInstance().endSession();
    }

    /**
     * viewId must be one of the layout ids registered in onCreate; any other id gives a null
     * controller and this throws.
     */
    public void switchView(int viewId){
        LMB_ViewController viewController = mViewControllerMap.get(viewId);  
        mCurrLayout = viewController.mParentLayout;
        setContentView(mCurrLayout);
        viewController.onEnter();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        try
        {
            super.onConfigurationChanged(config);
            // Reapplies the current layout so the visible screen stays the same after the
            // configuration change.
            if (mCurrLayout != null) setContentView(mCurrLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops music and unloads the menu, settings and home controllers (the promo controller stays
     * loaded) before handing the stage to the game activity.
     */
    public void startGame(String stageString)
    {
	stopSound();
        // Unload current menu item
	mViewControllerMap.get(RDecoder.instance().decode("layout", "main_menu_screen")).unload(); 
        mViewControllerMap.get(RDecoder.instance().decode("layout", "settings_screen")).unload(); 
        mViewControllerMap.get(RDecoder.instance().decode("layout", "home_screen")).unload();

	returnFromGame = true;
        Uri.Builder uriBuilder = new Uri.Builder();
        // The stage string travels to LMB_GameController as the single path segment of the
        // intent's data URI.
        uriBuilder.appendPath(stageString);
        // Must be set before startActivity, because this activity's onPause follows and checks it.
        startingGame = true;
        startActivity(new Intent(Intent.ACTION_VIEW, uriBuilder.build(), this, LMB_GameController.class));
    }

    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // super is not called, so the Activity's default key handling is skipped, and false
        // reports the key as not consumed.
        return false;
    }

   // on Search Key
    public boolean onSearchRequested() 
    { 
        // Returning false means no search UI is launched when the search key is pressed.
        return false; 
    }



    /**
     * Does nothing when sound is off in settings; otherwise replaces any current player with a new
     * one that loops the menu music.
     */
    public void startSound(){
	if(LMB_Settings.getInstance().isSound()){
	    stopSound();
	    mMediaPlayer = MediaPlayer.create(this,     RDecoder.instance().decode("raw", "menumusicloop"));
	    try{
		mMediaPlayer.start();
		mMediaPlayer.setLooping(true);
	    }catch(Exception e){
		e.printStackTrace();
	    }
	}
    }

    public void stopSound(){
	// Stopping, releasing and nulling the player makes repeated calls harmless and lets startSound
	// create a fresh one.
	if(mMediaPlayer != null){
	    mMediaPlayer.stop();
	    mMediaPlayer.release();
	    mMediaPlayer = null;
	}
    }

}
