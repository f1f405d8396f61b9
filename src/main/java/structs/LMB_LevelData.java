/*
 * Holds all per-level state: shared sizes and animation settings for each sprite group, the ball
 * with its shadow and spotlight, the platform and checkpoint arrays, and level counters. The
 * constructor fills in fixed sizes and a hidden glass-break pool. initPlatforms must run once
 * myPlatforms is filled. reInitLevelData restores the level either for a full restart or for a
 * respawn after death. unload releases bitmaps and nulls the references, after which the object
 * can no longer be used.
 */
package structs;

import com.syrorel.android.lmb.gameentities.LMB_Ball;

import java.util.ArrayList;

public class LMB_LevelData 
{
	public LMB_LevelData()
	{
		// Field initializers run before this body, so every sprite group already exists here and
		// magnetCycle already holds 300.
		magnets.shareZ = -1.0;
		magnets.shareWidth=24;
		magnets.shareHeight=24;
		magnets.active = true;
		magnets.shareTimer = magnetCycle;
		
		startPoint.width = 56;
		startPoint.height = 56;
		goal.width = 56;
		goal.height = 56;
		
		bumpers.shareWidth = 32;
		bumpers.shareHeight = 32;
		
		jumpPads.shareWidth = 40;
		jumpPads.shareHeight = 40;
		
		// maxSprites is 1, so the loop runs for i = 0 to 3 and adds four sprites. Each update
		// after the first marks the sprite before the newest as fading, which leaves sprites 0 to
		// 2 fading and all four hidden.
		glassBreaks.maxSprites = 1;
		glassBreaks.shareWidth = 128;
		glassBreaks.shareHeight = 128;
		for(int i = 0; i<=glassBreaks.maxSprites+2;i++)
		{
			glassBreaks.update(new LMB_Vector(0,0));
			// get(i) is the sprite just added, because each update appends exactly one entry.
			glassBreaks.sprites.get(i).visible=false;
		}
		
		coins.shareWidth = 35;
		coins.shareHeight = 35;
		coins.shareFramesPerTexture = 4;
		coins.shareNTextures = 16;
		
		superCoins.shareWidth = 45;
		superCoins.shareHeight = 45;
		superCoins.shareFramesPerTexture = 4;
		superCoins.shareNTextures = 16;
		
		stage.width = 1024;
		stage.height = 1024;
		// Position 512,512 is the midpoint of the 1024 by 1024 stage.
		stage.position = new LMB_Vector(512,512,0);
		stage.visible = true;
		
		targets.shareZ = glassHeight;
		targets.shareTall = 0.0;
		targets.shareWidth = 50;
		targets.shareHeight = 50;
		targets.shareFramesPerTexture = 10;
		targets.shareNTextures = 4;

		ballShadow.visible = true;
		// The spotlight below copies the ball position as it stands after initBall.
		ball.initBall();

		spotLight.width = DEFAULT_SPOTLIGHT_SIZE;
		spotLight.height = DEFAULT_SPOTLIGHT_SIZE;
		spotLight.position.x = ball.getPosX();
		spotLight.position.y = ball.getPosY();
		spotLight.visible = true;

		tipWindow.width = 256;
		tipWindow.height = 256;
		tipWindow.visible = false;
		
		pathWindow.position = new LMB_Vector(290,859);
		pathWindow.width = 256;
		pathWindow.height = 256;
		pathWindow.strength = 0;
	}
	public String levelName = "";
	public int levelTextureID;
	public int platformTextureID;
	public int bgTextureWidth;
	public int bgTextureHeight;	
	public int backgroundImageID;	
	public int numberOfStars = 0;
	
	public int levelWidth, levelHeight, startX, startY;
	public double startZ;
	public int nRows, nCols, tileSize;
	public boolean bTransitionLevels;
	public boolean bonusLevel;

	public int nPlatforms, nPlatformsNoTrigger;	
	public int nCheckPoints;
	
	public LMB_SpriteArray jumpPads = new LMB_SpriteArray();
	public LMB_SpriteArray bumpers = new LMB_SpriteArray();
	public LMB_SpriteArray magnets = new LMB_SpriteArray();
	public LMB_SpriteArray glassBreaks = new LMB_SpriteArray();
	public int currGlassBreak=0;
	public LMB_SpriteArray timeDigits = new LMB_SpriteArray();
	public LMB_SpriteArray starsLeftDigits = new LMB_SpriteArray();
	
	/**
	 * Fixed capacity of 50; entries start null and must be filled for every index below nPlatforms
	 * before initPlatforms or reInitLevelData touch them.
	 */
	public LMB_Platform[] myPlatforms = new LMB_Platform[50];
	public LMB_AnimationArray coins = new LMB_AnimationArray();	
	public LMB_AnimationArray superCoins = new LMB_AnimationArray();
	public LMB_AnimationArray targets = new LMB_AnimationArray();
	/**
	 * A full restart in reInitLevelData walks all 20 slots, so each slot must hold a checkpoint by
	 * then.
	 */
	public LMB_CheckPoint[] checkPoints = new LMB_CheckPoint[20];
	
	public LMB_GLObject goal = new LMB_GLObject();
	public LMB_GLObject startPoint = new LMB_GLObject();
	public LMB_GLObject spotLight = new LMB_GLObject();
	public LMB_GLObject ballShadow = new LMB_GLObject();
	public LMB_GLObject tipWindow = new LMB_GLObject();
	public LMB_Ball ball = new LMB_Ball();	
	public LMB_GLObject mapTiles = new LMB_GLObject();
	public LMB_GLObject pathWindow = new LMB_GLObject();
	
	public ArrayList<byte[]> mBLevelArray = new ArrayList<byte[]>();
	public boolean bSpotLightOn = false;
	public final double focalLength = 9;
	public final double focalHeight = 9;
	public final double glassHeight = 5.6;
	public final double magnetCycle = 300;
	public final int DEFAULT_SPOTLIGHT_SIZE = 1400;
	public LMB_GLObject stage = new LMB_GLObject();
	

	/**
	 * Unloads the sprite groups, the ball and the single objects, recycles the shared platform
	 * bitmap, then nulls the fields so they can be collected; any later call to reInitLevelData or
	 * initPlatforms would hit a null field.
	 */
	public void unload()
	{
		mBLevelArray.clear();
		
		coins.unload();
		superCoins.unload();
		targets.unload();
		bumpers.unload();
		jumpPads.unload();
		magnets.unload();
		glassBreaks.unload();
		starsLeftDigits.unload();
		timeDigits.unload();
		ball.unload();
		goal.unload();
		startPoint.unload();
		spotLight.unload();
		mapTiles.unload();
		ballShadow.unload();

		// The check lets unload run when no platform texture was ever decoded.
		if(LMB_Platform.sharedDecodedTexture != null)
			LMB_Platform.sharedDecodedTexture.recycle();
	
		jumpPads = null;
		bumpers = null;
		magnets = null;
		glassBreaks = null;
		timeDigits = null;
		starsLeftDigits = null;
		myPlatforms = null;
		coins = null;
		superCoins = null;
		targets = null;
		checkPoints = null;
		goal = null;
		startPoint = null;
		ball = null;
		mapTiles = null;
		mBLevelArray = null;
		stage = null;
		ballShadow = null;

		System.gc();
	}

	public void initPlatforms()
	{
		// Every platform gets the same speed of 85, and initPlatform splits it into x and y parts
		// along its path.
		double velocity = 85;
		for(int i = 0; i<nPlatforms;i++)
			myPlatforms[i].initPlatform(velocity);
	}

	public void reInitLevelData(boolean death)
	{		
		if(!death)		//full restart: move the ball back to the level's start point
		{
			ball.setPosition(new LMB_Vector(startPoint.position.x,startPoint.position.y,startPoint.position.z));
			// The start is cast to int, so fractional x and y are truncated, while z stays a
			// double.
			startX = (int)ball.getPosX();
			startY = (int)ball.getPosY();
			startZ = ball.getPosZ();

			pathWindow.strength = 0;
			tipWindow.strength = 0;
			
			for(int i=0;i<checkPoints.length;i++)
				checkPoints[i].reached=false;
			
			// reInit also clears each platform's triggered flag, which resetPlatform on the death
			// path keeps.
			if(nPlatforms>0)
				reInitPlatform();
		}
		else				//after a death: respawn the ball at the saved start position
		{
			ball.setPosition(new LMB_Vector(startX, startY,startZ));
			if(nPlatforms>0)
				resetPlatform();
		}

		// On both paths, glass breaks are hidden and stop fading.
		for(int i = 0;i<glassBreaks.nSprites;i++){
			LMB_GLObject sprite = glassBreaks.sprites.get(i);
			sprite.visible=false;
			sprite.isFading=false;
		}
		ball.setVelocity(new LMB_Vector(0,0,0));
		ballShadow.visible = true;
		
		spotLight.position.x = ball.getPosX();
		spotLight.position.y = ball.getPosY();

		// Targets come back after a death too, with strength reset to 0.
		for(int i=0;i<targets.nSprites;i++)
		{
			targets.animations.get(i).sprite.visible = true;
			targets.animations.get(i).sprite.strength=0;
		}

		// Coins and super coins reappear only on a full restart, so coins taken before a death
		// stay hidden. numberOfStars counts both groups; for example, 10 coins and 2 super coins
		// give 12.
		if(!death)
		{
			for(int i = 0; i<coins.nSprites;i++)			
				coins.animations.get(i).sprite.visible = true;
			
			for(int i = 0; i<superCoins.nSprites;i++)			
				superCoins.animations.get(i).sprite.visible = true;
	
			numberOfStars = coins.nSprites+superCoins.nSprites;
			ball.initBallSize = ball.startBallSize;
		}
	}

	private void resetPlatform() 
	{
		for(int i = 0;i<nPlatforms;i++)
		{
			myPlatforms[i].reset();
		}
	}
	private void reInitPlatform()
	{
		for(int i = 0;i<nPlatforms;i++)
		{
			myPlatforms[i].reInit();
		}
	}
}
