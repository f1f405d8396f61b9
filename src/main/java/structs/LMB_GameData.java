package structs;

import android.content.Context;
import android.graphics.Bitmap;

import com.syrorel.android.lmb.LMB_Timer;
import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;

import java.util.ArrayList;

/**
 * The state of the stage being played that is not part of the level itself:
 * timing, the effects under the ball, overlays, counters and flags.
 */
public class LMB_GameData 
{
	public final double FRAME_INTERVAL = 0.02;	// seconds per frame (50 a second)
	public final int TILE_SIZE = 256;

	public int physReps = 1;				// physics repetitions per frame
	private double friction = 0.02;

	public LMB_FloorEffect myFloor = new LMB_FloorEffect();
	public LMB_FloorEffect myBarrier = new LMB_FloorEffect();
	public LMB_FloorEffect myImpass = new LMB_FloorEffect();
	public LMB_FloorEffect platformEffect = new LMB_FloorEffect();
	public LMB_FloorEffect myFloorForce = new LMB_FloorEffect();
	public LMB_FloorEffect myFloorForceInner = new LMB_FloorEffect();
	public double barrierEffectX, barrierEffectY;

	public double[] cosCache16 = new double[16];
	public double[] cosCache32 = new double[32];
	public double[] sinCache32 = new double[32];

	public ArrayList<LMB_Overlay> overlayList = new ArrayList<LMB_Overlay>();
	public LMB_Timer timer;
	public LMB_SpriteArray starsCounterDigits = new LMB_SpriteArray();
	public LMB_GLObject achievement = new LMB_GLObject();

	public float cameraPosX, cameraPosY;
	public double entryX, entryY, entryXV, entryYV;	// where and how fast the ball fell
	public long effectTimer;
	public int transitionStage;
	public int timerWindowEffectPositive;
	public int timerWindowEffectNegative;
	public int respawnCounter = 5000;
	public int numDeath;
	public double gravFac = 1.0;

	public boolean gameIsPaused;
	public boolean applyChanges = true;
	public boolean bCanBreak;
	public boolean bLowGravity;
	public boolean bShowDeathOverlay;
	public boolean bTouchTimerActive;
	public boolean unloaded;

	public int nRow, nCol;
	public ArrayList<ArrayList<Bitmap>> mapTiles = new ArrayList<ArrayList<Bitmap>>();
	public Bitmap stageTexture;

	public LMB_GameData()
	{
		for(int i = 0; i < 16; i++)
		{
			cosCache16[i] = Math.cos(2*Math.PI*i/16);
		}
		for(int i = 0; i < 32; i++)
		{
			cosCache32[i] = Math.cos(2*Math.PI*i/32);
			sinCache32[i] = Math.sin(2*Math.PI*i/32);
		}
		for(int i = 0; i < LMB_CompileTimeCondition.NUM_OVERLAYS; i++)
			overlayList.add(new LMB_Overlay());

		achievement.width = 0;
		achievement.height = 0;
		achievement.alpha = 0;
		achievement.visible = true;
	}

	public double getPhysInterval()
	{
		return FRAME_INTERVAL;
	}

	public double getFriction()
	{
		return friction;
	}

	public void setFriction(double inFriction)
	{
		friction = inFriction;
	}

	public int getTileSize()
	{
		return TILE_SIZE;
	}

	/**
	 * Clears the effects before the nodes around the ball are checked:
	 * floor and platform count the nodes off them down from nNodes,
	 * barrier and impassable count the nodes on them up from 0.
	 */
	public void resetFloorEffects(int nNodes)
	{
		myFloor = new LMB_FloorEffect();
		myFloor.count = nNodes;
		platformEffect = new LMB_FloorEffect();
		platformEffect.count = nNodes;
		myBarrier = new LMB_FloorEffect();
		myImpass = new LMB_FloorEffect();
	}

	public void initTimer(Context context, String levelName)
	{
		timer = new LMB_Timer(context, levelName);
	}

	public void reInitTimer()
	{
		timer.reInit();
	}

	/**
	 * Sets up the three digits of the stars-left counter of a bonus level.
	 */
	public void initStarCounter()
	{
		starsCounterDigits = new LMB_SpriteArray();
		starsCounterDigits.shareWidth = 24;
		starsCounterDigits.shareHeight = 16;
		for(int i = 0; i < 3; i++)
			starsCounterDigits.update(new LMB_Vector(0,0,0));
	}

	public void unload()
	{
		unloaded = true;
		if(timer != null)
			timer.unload();
		starsCounterDigits.unload();
		achievement.unload();
		for(LMB_Overlay overlay : overlayList)
			overlay.sprite.unload();
		overlayList.clear();
		if(stageTexture != null)
		{
			stageTexture.recycle();
			stageTexture = null;
		}
	}
}
