package com.syrorel.android.lmb.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;
import com.syrorel.android.lmb.xml.LMB_LevelTimeParser;
import com.syrorel.xgn.XGN;

/**
 * @brief Class store the settings globally (Singleton).
 */
public class LMB_Settings
{

	/**
	 * SharedPreferences name for this game.
	 */
	public static final String PREFS_NAME = "LMBPrefsFile";
	
	/**
	 * Last stage completed key string.
	 */
	private static final String LAST_STAGE_COMPLETED = "LastStageCompleted";
	
	/**
	 * Game completed key string.
	 */
	private static final String GAME_COMPLETED = "GameCompleted";
	
	/**
	 * Key string for calculating number of stages unlocked.
	 */
	private static final String NUM_STAGE_UNLOCKED = "NumStageUnlocked";
	
	/**
	 * Key string for storing the restart stage name
	 */
	private static final String RESTART_STAGE = "RestartStage";
	
	/**
	 * Number of total playable stages in full version.
	 */
	private static final int NUM_FULL_VERSION_STAGES = 59;	
	
	/**
	 * Number of total playable stages in lite version.
	 */
	private static final int NUM_LITE_VERSION_STAGES = 19;	

	// -----------------------------------------------------------

	/**
	 * Singleton object of Settings
	 */
	private static LMB_Settings mInstance = new LMB_Settings();
	
	/**
	 * Last time of a finished map. (Used for better time comparison)
	 */
	private long lastStageFinishTime = 0;
	
	/**
	 * Flag indicates which world becomes unlocked when the game refreshes.
	 * Reset it to -1 if do not need this information.
	 */
	private int mWorldUnlocked = -1;

	/**
	 * Screen height.
	 */
	private int mScreenHeight;

	/**
	 * Screen width.
	 */
	private int mScreenWidth;

	/**
	 * Reference to current context. (This is set by the context)
	 */
	private Context mContext;

	/**
	 * Flag to indicate if it is the first time settings are loaded.
	 */
	private boolean isInit = false;

	/**
	 * Store current sound settings.
	 */
	private boolean mSound;

	/**
	 * Store current expert mode settings.
	 */
	private boolean mExpertMode;

	/**
	 * Store current x offset for accelerometer.
	 */
	private float mCalibrationX;

	/**
	 * Store current y offset for accelerometer.
	 */
	private float mCalibrationY;
	
	/**
	 * Init the settings.
	 */
	private void init()
	{
		// Called only from setOwner, so a context is in place; the defaults here apply until
		// saveSettings first writes these keys.
		SharedPreferences settings = settingsPrefs();

		setSound(settings.getBoolean("sound", true));
		setExpertMode(settings.getBoolean("expertMode", false));

		setCalibrationX(settings.getFloat("calibrationX", 0));
		setCalibrationY(settings.getFloat("calibrationY", 0));
	}

	/**
	 * Get Settings object (Singleton).
	 * @return the Settings object.
	 */
	public static LMB_Settings getInstance()
	{
		return mInstance;
	}

	// ===========================================================
	// Accessors
	// ===========================================================
	/**
	 * Set y coordinate offset for calibration. (From accelerometer sensor)
	 * @param calibrationY 
	 * 				the offset.
	 */
	public void setCalibrationY(float calibrationY)
	{
		this.mCalibrationY = calibrationY;
	}

	/**
	 * Get y coordinate offset for calibration. (From accelerometer sensor)
	 * @return the offset.
	 */
	public double getCalibrationY()
	{
		return mCalibrationY;
	}

	/**
	 * Set x coordinate offset for calibration. (From accelerometer sensor) 
	 * @param calibrationX the offset.
	 */
	public void setCalibrationX(float calibrationX)
	{
		this.mCalibrationX = calibrationX;
	}

	/**
	 * Get x coordinate offset for calibration. (From accelerometer sensor)
	 * @return the offset.
	 */
	public double getCalibrationX()
	{
		return mCalibrationX;
	}

	/**
	 * Set the sound switch. (True for sound effect enabled)
	 * @param sound
	 */
	public void setSound(boolean sound)
	{
		this.mSound = sound;
	}

	/**
	 * Get the state of sound effect setting. (True for sound effect enabled)
	 * @return the state of sound effect setting.
	 */
	public boolean isSound()
	{
		return mSound;
	}

	/**
	 * Set the expert mode. (True for no x,y coordinate will be displayed for 
	 * level editor during playing the game).
	 * @param expertMode
	 * 			the boolean value represents the switch.
	 */
	public void setExpertMode(boolean expertMode)
	{
		this.mExpertMode = expertMode;
	}

	/**
	 * Get current settings of expert mode. (True for no x,y coordinate will be
	 * displayed for level editor during playing the game).
	 * @return current settings of expert mode.
	 */
	public boolean isExpertMode()
	{
		return mExpertMode;
	}

	/**
	 * Set the height of the screen. This value is unchecked. I.e. if a wrong
	 * value is given, the game may dysfunction.
	 * @param height
	 * 			the screen height in pixels.
	 */
	public void setScreenHeight(int height)
	{
		this.mScreenHeight = height;
	}

	/**
	 * Get the height of the screen in pixels.
	 * @return the height of the screen in pixels.
	 */
	public int getScreenHeight()
	{
		return mScreenHeight;
	}

	/**
	 * Set the width of the screen. This value is unchecked. I.e. if a wrong
	 * value is given, the game may dysfunction.
	 * @param width
	 * 			the screen width in pixels.
	 */
	public void setScreenWidth(int width)
	{
		this.mScreenWidth = width;
	}

	/**
	 * Get the width of the screen in pixels.
	 * @return the width of the screen in pixels.
	 */
	public int getScreenWidth()
	{
		return mScreenWidth;
	}

	/**
	 * Sets the context for accessing the shared preferences file.
	 * 
	 * @param context
	 * 			the Android Activity/Application context.
	 */
	public void setOwner(Context context)
	{
		mContext = context;

		// Only the first context loads the stored values; later calls swap the context but keep
		// the settings already in memory.
		if (isInit == false)
		{
			isInit = true;
			init();
		}
	}

	/**
	 * Save the stored settings into the shared preference file.
	 */
	public void saveSettings()
	{
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settingsPrefs().edit();
		editor.putBoolean("sound", mSound);
		editor.putBoolean("expertMode", mExpertMode);
		editor.putFloat("calibrationX", mCalibrationX);
		editor.putFloat("calibrationY", mCalibrationY);

		// The logged values are the strings "true" or "false". Logging happens before the commit,
		// so it still runs if the write fails.
		XGN.getSharedInstance().logEvent("Settings", "Sound",
				Boolean.valueOf(mSound).toString());
		XGN.getSharedInstance().logEvent("Settings", "Expert Mode",
				Boolean.valueOf(mExpertMode).toString());
		// Commit the edits!
		editor.commit();
	}

	/**
	 * Save the given level name and time pair to shared preference file if the
	 * given time is greater than the stored time.
	 * @param levelName
	 *            the name of the level.
	 * @param time
	 *            the time value achieved in the level.
	 * @see  android.content.SharedPreferences.Editor
	 */
	public void saveBestTime(String levelName, long time)
	{
		// Level names are used directly as keys in the same file as the other settings, so they
		// share one key space.
		if (isBestTime(levelName, time))
		{
			SharedPreferences.Editor editor = settingsPrefs().edit();
			editor.putLong(levelName, time);
			editor.commit();
		}
		
		// Updated even when the time is not a new record; getTrophyTypeInGame reads this value,
		// not the stored one.
		lastStageFinishTime = time;
	}
	
	/**
	 * Returns true if the given time is greater than the stored time of the given level name.
	 * @param levelName
	 *            the name of the level.
	 * @param newTime
	 *            the time value achieved in the level.
	 * @return  True if the given time is greater than the stored time
	 * 			of the given level name.
	 */
	private boolean isBestTime(String levelName, long newTime)
	{
		// A level with no stored entry reads as -1, so any non-negative time is saved the first
		// time.
		long time = settingsPrefs().getLong(levelName, -1);
		// A larger value counts as better here, and an equal time does not replace the stored one.
		if (time < newTime) 
		{
			return true;
		}
		else
		{			
			return false;
		}
	}
	
	/**
	 * Get the best time of the given level name.
	 * @param levelName the name of the level
	 * @return the stored best time, or -1 if none is stored.
	 */
	public long getBestTime(String levelName) 
	{
		return settingsPrefs().getLong(levelName, -1);
	}
	
	/**
	 * Get the trophy type player acquired to be shown in main menu.
	 * @param levelName
	 * 			the name of the level.
	 * @return the trophy type.
	 */
	public TrophyType getTrophyTypeMenu(String levelName)
	{
		LMB_LevelTimeParser xmlParser = new LMB_LevelTimeParser(mContext);
		// The returned array needs at least two entries that parse as longs, or parsing and
		// indexing below throw.
		String[] times = xmlParser.getLevelTimes(levelName);
		
		long fastestTime = getBestTime(levelName);
		// Integer division: a stored 12345 becomes 123 before comparing, and a missing -1 becomes
		// 0.
		fastestTime /= 100;
		
		// Below times[0] gives bronze, below times[1] silver, otherwise gold; e.g. times {100,
		// 200} and 150 give silver.
		if (fastestTime < Long.parseLong(times[0]))
		{
			return TrophyType.BRONZE;
		}
		else if (fastestTime < Long.parseLong(times[1]))
		{
			return TrophyType.SILVER;
		}
		else
		{
			return TrophyType.GOLD;
		}
	}
	
	/**
	 * Get the trophy type player acquired to be shown in-game
	 * @param levelName
	 * 			the name of the level.
	 * @return the trophy type.
	 */
	public TrophyType getTrophyTypeInGame(String levelName)
	{
		LMB_LevelTimeParser xmlParser = new LMB_LevelTimeParser(mContext);
		String[] times = xmlParser.getLevelTimes(levelName);
		
		long fastestTime = lastStageFinishTime;
		// Same scale and thresholds as getTrophyTypeInGame's counterpart in the menu, but based on
		// the last finish.
		fastestTime /= 100;
		
		if (fastestTime < Long.parseLong(times[0]))
		{
			return TrophyType.BRONZE;
		}
		else if (fastestTime < Long.parseLong(times[1]))
		{
			return TrophyType.SILVER;
		}
		else
		{
			return TrophyType.GOLD;
		}
	}
	
	
	
	/**
	 * Trophy types.
	 */
	public static enum TrophyType
	{
		GOLD, SILVER, BRONZE, NULL
	}
	

	/**
	 * This method indicates if a given world is locked.
	 * @param world
	 * 			the world number. (counting from 0)
	 * @return if a given world is locked.
	 */
	public boolean isWorldLocked(int world)
	{
		// Only world 0 skips the stored flag; every other world stays locked until its key is
		// written false.
		if (world == 0 && (!LMB_CompileTimeCondition.LITE_VERSION || world <= 1))
		{
			return false;
		}
		
		String keyString = "World" + world + "locked";
		return settingsPrefs().getBoolean(keyString, true);
	}
	
	/**
	 * This method indicates if a given stage is locked.
	 * @param world
	 * 			the id of the world. (counting from 0)
	 * @param stageId
	 * 			the id of the stage. (counting from 1)
	 * @return whether the given stage is locked.
	 */
	public boolean isStageLocked(int world, int stageId)
	{
		// first level always available
		if (world == 0 && stageId == 1)
		{
			return false;
		}

		String keyString = "World" + world + "Stage" + stageId + "locked";
		return settingsPrefs().getBoolean(keyString, true);
	}
	
	/**
	 * Set a stage to be available for playing. Usually, this stage is automatically 
	 * available when the previous stage is completed.
	 * @param world	
	 * 			the id of the world. (counting from 0)
	 * @param stageId
	 * 			the id of the stage. (counting from 1)
	 */
	public void setStageUnlocked(int world, int stageId)
	{
		SharedPreferences.Editor editor = settingsPrefs().edit();
		// The counter is read once here and written back once below, so both increments land in
		// one commit.
		int stageUnlocked = settingsPrefs().getInt(NUM_STAGE_UNLOCKED, 0);
		
		// Unlock the given stage.
		if (world < 2 || !LMB_CompileTimeCondition.LITE_VERSION)
		{
			String keyString = "World" + world + "Stage" + stageId + "locked";
			editor.putBoolean(keyString, false);
			stageUnlocked += 1;
		}
		
		// Unlock the next world
		if (stageId > 5 && world < 5 && isWorldLocked(world+1))
		{
			// In the lite version only world 0 can open the next world. E.g. world 0, stage 6
			// writes World1locked, World1Stage1locked and adds 2 to the counter.
			if (world < 1 || !LMB_CompileTimeCondition.LITE_VERSION)
			{
				String keyWorld = "World" + (world + 1) + "locked";
				editor.putBoolean(keyWorld, false);
				String keyStage = "World" + (world + 1) + "Stage1locked";
				editor.putBoolean(keyStage, false);
				// Kept in memory only, for the caller to read with getWorldUnlocked and clear with
				// resetWorldUnlocked.
				mWorldUnlocked = world + 1;
				stageUnlocked += 1;
			}
		}
		
		editor.putInt(NUM_STAGE_UNLOCKED, stageUnlocked);
		editor.commit();
	}	
	
	/**
	 * Get number of stage unlocked.
	 * @return the number of stage unlocked.
	 */
	public int getNumStageUnlocked() 
	{
		return settingsPrefs().getInt(NUM_STAGE_UNLOCKED, 0);
	}

	/**
	 * Returns the SharedPerferences object for this game.
	 * @return the SharedPerferences object for this game.
	 */
	private SharedPreferences settingsPrefs()
	{
		// Every preference access goes through mContext, so setOwner must run first or this throws
		// a NullPointerException.
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reset the flag that indicates a world is unlocked.
	 */
	public void resetWorldUnlocked() 
	{
		mWorldUnlocked  = -1;
	}
	
	/**
	 * Get the flag that indicates a world is unlocked this time.
	 * @return the flag that indicates a world is unlocked this time.
	 */
	public int getWorldUnlocked() 
	{
		return mWorldUnlocked;
	}
	
	/**
	 * Returns ture if the promotion dialog should be shown.
	 * @return  ture if the promotion dialog should be shown.
	 */
	public boolean shouldShowPromo() 
	{
		boolean promo = false;
		// This flag is only ever set by lastStageFinish, which writes it in the lite version only.
		boolean isLastStageCompleted = settingsPrefs().getBoolean(LAST_STAGE_COMPLETED, false);
		
		// Thresholds are 19 unlocked stages for lite and 59 for full; the full threshold is
		// checked in either build.
		if (!isGameCompleted() &&
			((LMB_CompileTimeCondition.LITE_VERSION && getNumStageUnlocked() >= NUM_LITE_VERSION_STAGES)
			|| getNumStageUnlocked() >= NUM_FULL_VERSION_STAGES)
			&& isLastStageCompleted) 
		{
			promo = true;
			// Writing GAME_COMPLETED makes isGameCompleted true, so the promo is reported true at
			// most once.
			SharedPreferences.Editor editor = settingsPrefs().edit();
			editor.putBoolean(GAME_COMPLETED, true);
			editor.commit();
		}
		
		return promo;
	}

	/**
	 * Returns true if the game is completed.
	 * @return  true if the game is completed.
	 */
	public boolean isGameCompleted() 
	{
		return settingsPrefs().getBoolean(GAME_COMPLETED, false);
	}

	/**
	 * Set if the last stage of the game is finished. (For Lite version only)
	 * @param world
	 * 			the id of the world. (counting from 0)
	 */
	public void lastStageFinish(int world) 
	{
		if (world == 1 && LMB_CompileTimeCondition.LITE_VERSION)
		{
			SharedPreferences.Editor editor = settingsPrefs().edit();
			editor.putBoolean(LAST_STAGE_COMPLETED, true);
			editor.commit();
		}
	}

	/**
	 * Save the name of current stage into the shared preference file.
	 * This method provides a way for game to restart the same stage if it
	 * crashes because of any errors.
	 * @param levelName the name of current stage.
	 */
	public void setRestartStage(String levelName) 
	{
		SharedPreferences.Editor editor = settingsPrefs().edit();
		editor.putString(RESTART_STAGE, levelName);
		editor.commit();
	}

	/**
	 * Get the name of current stage from shared preference file. Returns "NONE"
	 * if no such informaion is recorded.
	 * @return the name of current stage saved and "NONE" if the information is
	 * not available.
	 */
	public String getRestartStage() 
	{
		// "NONE" means no restart is pending, so a level literally named "NONE" cannot be told
		// apart.
		return settingsPrefs().getString(RESTART_STAGE, "NONE");
	}

	/**
	 * Reset the name of current stage in shared preference to indicate that
	 * now stage restart is not required.
	 */
	public void resetRestartStage() 
	{
		SharedPreferences.Editor editor = settingsPrefs().edit();
		editor.putString(RESTART_STAGE, "NONE");
		editor.commit();		
	}



}
