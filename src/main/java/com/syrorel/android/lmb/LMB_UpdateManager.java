/*
 * Drives one level of a tilt-controlled ball game, advancing it a frame at a time from update()
 * while sensor, touch and click callbacks arrive on other threads. Each frame counts down the
 * level clock, moves platforms and the spotlight, runs the physics manager physReps times, sets
 * the rolling sound, applies the game rules (falling, glass breaks, coins, checkpoints,
 * finishing), then animates overlays, shadows and the camera. All state lives in the shared
 * LMB_GameData and LMB_LevelData objects, which the physics manager also receives along with the
 * sound manager. Touch handlers wait on touchEventObj until update() finishes a frame, and
 * pause-menu view changes are posted to the controller's handler.
 */
package com.syrorel.android.lmb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;
import com.syrorel.android.lmb.gameentities.LMB_Ball;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.android.opengl.LMB_GameController;
import com.syrorel.xgn.XGN;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import structs.LMB_GLObject;
import structs.LMB_GameData;
import structs.LMB_LevelData;
import structs.LMB_Overlay;
import structs.LMB_Platform;
import structs.LMB_SpriteArray;
import structs.LMB_Vector;

/**
 * Updates the game every frame: physics, game logic, visuals, sound and
 * input handling.
 */
public class LMB_UpdateManager implements
		AccelerometerListener,
		View.OnTouchListener,
		View.OnClickListener {
	// Objects
	private LMB_LevelData mLevelData;
	/**
	 * Built in the constructor with the same game data, level data and sound manager, so what it
	 * changes shows up directly in the fields read here.
	 */
	private LMB_PhysicsManager mPhysicsMgr;
	/**
	 * Stays null unless LITE_VERSION is set and the reflective load succeeds; moveAd is the only
	 * method that calls it.
	 */
	private LMB_AdManager mAdManager;

	/**
	 * Taken from mLevelData.ball at construction; the code uses mBall and mLevelData.ball
	 * interchangeably.
	 */
	private LMB_Ball mBall;
	private Context mContext;
	private LMB_SoundManager mSoundMgr;
	private LMB_GameData mGameData;

	// Flag to either continue or not (when game is over)
	private boolean gameOver = false;

	// Sensor values
	private double mAccelerometerX;
	/**
	 * Filtered tilt values written by onAccelerationChanged and read by updatePhysics; they are
	 * set to 0 while paused or between levels.
	 */
	private double mAccelerometerY;
	private double mThetaX;
	private double mThetaY;

	// List for accelerometer
	private Queue<Float> accelListX = new LinkedList<Float>();
	/**
	 * Sliding windows of the last five raw samples per axis; the running sums are kept in step, so
	 * each new sample costs one add and at most one remove.
	 */
	private Queue<Float> accelListY = new LinkedList<Float>();
	private float accelXSum = 0;
	private float accelYSum = 0;
	/**
	 * Last direction sent to the ad manager. It starts at 1, so moveAd(1) does nothing until
	 * moveAd(0) has been sent.
	 */
	private int lastDirection = 1;

	// Maps the first letter of the level name to the world number, used
	// when logging a restart
	private HashMap<String, Integer> stageNameMap = new HashMap<String, Integer>();

	/**
	 * Getters and Setters
	 */
	private synchronized double getThetaX() {
		return mThetaX;
	}

	private synchronized double getThetaY() {
		return mThetaY;
	}

	/**
	 * Monitor shared by update() and the touch handlers: the handlers wait on it for at most one
	 * second, and update() notifies it after each unpaused frame.
	 */
	public Object touchEventObj = new Object();

	/**
	 * Order matters: the sound manager must exist before the physics manager, which is handed it,
	 * and before accelerometer callbacks begin. A bonus level fills the star counter here so it
	 * shows the total before any coin is taken.
	 */
	public LMB_UpdateManager(Context context, LMB_GameData gameData,
			LMB_LevelData levelData) {
		mGameData = gameData;
		mLevelData = levelData;
		mContext = context;
		mBall = mLevelData.ball;
		// Only used if LITE_VERSION is set to true
		if (LMB_CompileTimeCondition.LITE_VERSION) {
			// The ad class is loaded by name. Any failure is printed and leaves mAdManager null.
			try {
				Class<?> cls = Class
						.forName("com.syrorel.android.lmb.LMB_AdManagerLite");
				mAdManager = (LMB_AdManager) cls.newInstance();
				// Casts the context to Activity, so in this build the manager must be built with
				// an Activity context.
				mAdManager.setActivity((Activity) mContext);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mLevelData.bonusLevel) {
			updateStarWindow();
		}

		mSoundMgr = new LMB_SoundManager(context);
		// The roller loop starts near silent and is raised each frame by updateSound once the ball
		// rolls.
		mSoundMgr.playLoopSound(LMB_SoundManager.SoundEffects.ROLLER);
		mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER, (float) 0.1
				* 1 / 1000);

		// Physics object.
		mPhysicsMgr = new LMB_PhysicsManager(gameData, levelData, mSoundMgr);

		// Register the listener for accelerometer values
		AccelerometerManager.startListening(this);
		// Level name prefix -> world number
		stageNameMap.put("v", 0);
		stageNameMap.put("i", 1);
		stageNameMap.put("c", 2);
		stageNameMap.put("t", 3);
		stageNameMap.put("s", 4);
		stageNameMap.put("m", 5);
	}

	/**
	 * This is the most important function of the game. This function takes care
	 * of updating the game and is called every frame.
	 */
	public void update() {

		// Nothing advances while paused, and no notify is sent then; the touch handlers only wait
		// when the game is not paused.
		if (!isPaused()) {
			try {
				// The clock freezes once the finish transition starts. That also stops the magnet
				// and bumper timers, which are driven from updateTimer.
				if (!mLevelData.bTransitionLevels)
					updateTimer();
				updateWorldEffects();
				// Physics runs physReps sub-steps per frame, while platform movement in
				// updateWorldEffects advances once per frame.
				for (int i = 0; i < mGameData.physReps; ++i)
					updatePhysics();
				updateSound();
				executeGameLogic();
				updateOverlays();
				updateInGameTip();
				updateVisuals();
				updateCamera();
				updateJumpCharge();

			} catch (Exception e) {
				// An exception ends only this frame's work; the notify below still runs, so a
				// waiting touch handler is released.
				e.printStackTrace();
			}

			// Wakes one UI-thread touch handler blocked in touchEventObj.wait, letting it continue
			// after the frame's state is complete.
			synchronized (touchEventObj) {
				touchEventObj.notify();
			}
		}
	}

	/**
	 * Shows the tip window only on levels v02 to v04, by comparing squared distances from the ball
	 * to fixed level points. On v02 the tip shows within 180 units of (746, 426) unless the ball
	 * is within 140 of the goal. On v03 and v04 it shows within 40 units of its point, but only
	 * until CheckGlassBreak sets tipWindow.strength to 1.
	 */
	private void updateInGameTip() {
		// Sample show tips code
		LMB_GLObject tipWindow = mLevelData.tipWindow;
		if (mLevelData.levelName.equals("v02")) {

			double dist = Math.pow((mBall.getPosX() - 746), 2)
					+ Math.pow((mBall.getPosY() - 426), 2);
			double distGoal = Math.pow(
					(mBall.getPosX() - mLevelData.goal.position.x), 2)
					+ Math.pow((mBall.getPosY() - mLevelData.goal.position.y),
							2);
			if (dist < Math.pow(180, 2) && distGoal > Math.pow(140, 2)) {
				tipWindow.visible = true;
			} else {
				tipWindow.visible = false;
			}
		} else if (mLevelData.levelName.equals("v03")) {
			double dist = Math.pow((mBall.getPosX() - 400), 2)
					+ Math.pow((mBall.getPosY() - 888), 2);
			if (dist < Math.pow(40, 2) && mLevelData.tipWindow.strength == 0) {
				tipWindow.visible = true;
			} else {
				tipWindow.visible = false;
			}
		} else if (mLevelData.levelName.equals("v04")) {
			double dist = Math.pow((mBall.getPosX() - 620), 2)
					+ Math.pow((mBall.getPosY() - 744), 2);
			if (dist < Math.pow(40, 2) && mLevelData.tipWindow.strength == 0) {
				tipWindow.visible = true;
			} else {
				tipWindow.visible = false;
			}
		}
	}

	/*
	 * This function makes sure the camera follows the ball, clamped to the
	 * edges of the level.
	 */
	private void updateCamera() {
		// Centers the camera on the ball but clamps it so the view never passes the level edges.
		// With levelWidth 2000 and screenW 800, ball x 300 gives cameraPosX 400 - 1000 = -600,
		// ball x 1000 gives 0, and ball x 1800 gives 1000 - 400 = 600. The offset therefore stays
		// within plus or minus (levelWidth - screenW) / 2.
		double screenW = LMB_Settings.getInstance().getScreenHeight();
		double screenH = LMB_Settings.getInstance().getScreenWidth();
		// Calculate camera position on x-axes
		if (mLevelData.ball.getPosX() < (screenW / 2.0)) {
			mGameData.cameraPosX = (float) ((screenW / 2.0) - (double) mLevelData.levelWidth / 2.0);
		} else if (mLevelData.ball.getPosX() > (double) (mLevelData.levelWidth - (screenW / 2.0))) {
			mGameData.cameraPosX = (float) ((double) mLevelData.levelWidth / 2.0 - (screenW / 2.0));
		} else {
			mGameData.cameraPosX = (float) (mLevelData.ball.getPosX() - (double) mLevelData.levelWidth / 2.0);
		}
		// Calculate camera position on Y-axes
		if (mLevelData.ball.getPosY() < (screenH / 2.0)) {
			mGameData.cameraPosY = (float) ((screenH / 2.0) - (double) mLevelData.levelHeight / 2.0);
			// Reaching the top or bottom band of the level moves the ad; between the two bands the
			// ad stays where it was.
			moveAd(0);
		} else if (mLevelData.ball.getPosY() > (double) (mLevelData.levelHeight - (screenH / 2.0))) {
			mGameData.cameraPosY = (float) ((double) mLevelData.levelHeight / 2.0 - (screenH / 2.0));
			moveAd(1);

		} else {
			mGameData.cameraPosY = (float) (mLevelData.ball.getPosY() - (double) mLevelData.levelHeight / 2.0);
		}
	}

	/*
	 * This is only valid if LITE Version is enabled
	 */
	private void moveAd(int direction) {
		// Calls the ad manager only when the direction changes, not on every frame the ball stays
		// near an edge.
		if (LMB_CompileTimeCondition.LITE_VERSION) {
			if (direction != lastDirection) {
				mAdManager.moveAd(direction);
				lastDirection = direction;
			}
		}
	}

	/*
	 * This function is to check whether the game is currently paused.
	 */
	public boolean isPaused() {
		return mGameData.gameIsPaused;
	}

	/*
	 * This function updates the sound of the roller
	 */
	private void updateSound() {
		// Speed is the length of the ball's x-y velocity.
		double vel = Math.sqrt(Math.pow(mBall.getVelX(), 2)
				+ Math.pow(mBall.getVelY(), 2));

		// The roller sounds only when the ball rests on the floor (z under 0.05, floor count above
		// 6) or on a barrier top (z within 0.05 of 1, barrier count above 6). It must also be not
		// falling, and the game not paused.
		if (((mBall.getPosZ() < 0.05 && mGameData.myFloor.count > 6)
				|| (mBall.getPosZ() < 1 + 0.05
						&& mBall.getPosZ() > 1 - 0.05
						&& mGameData.myBarrier.count > 6)) && !mBall.isFalling()
				&& !mGameData.gameIsPaused) {

			// Above speed 100 the volume grows linearly as vel/1100. Below that it follows a cube,
			// so slow rolling is nearly silent, and both branches give 100/1100 at speed 100. For
			// vel 50 the lower branch gives 0.125 * 100 / 1100, about 0.011.
			if (vel > 100) {
				mSoundMgr
						.setVolume(LMB_SoundManager.SoundEffects.ROLLER,
								(float) vel / 1100);
			} else {
				mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER,
						(float) (Math.pow((double) vel / 100.0, 3) * 100.0)
								/ 1100);
			}

		} else {
			// Otherwise the loop keeps playing at a near-silent 0.001 rather than being stopped.
			mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER,
					(float) 0.1 * 1 / 100);
		}
	}

	/*
	 * This function handles the display of the images when the game logic
	 * requires things like displaying "Super star collected", the update is
	 * done in this function.
	 */
	private void updateOverlays() {

		// Walks a fixed 30 overlay slots, so overlayList must hold at least 30 entries. Each
		// active slot moves, grows and fades from its start values to its end values over
		// totalTicks frames. With 40 ticks, tick 20 gives frac 0.5, alpha 0.75, size 45, and a
		// position halfway between the two offsets. The slot frees itself when currentTicks
		// reaches totalTicks.
		for (int Idx = 0; Idx < 30; Idx++) {
			LMB_Overlay lapp = mGameData.overlayList.get(Idx);
			if (lapp.active) {
				lapp.currentTicks++;
				float frac = (float) ((double) 1.0 * lapp.currentTicks / lapp.totalTicks);
				lapp.sprite.alpha = 1 - frac * frac;
				lapp.sprite.position.x = lapp.x0 + frac * (lapp.x1 - lapp.x0);
				lapp.sprite.position.y = lapp.y0 + frac * (lapp.y1 - lapp.y0);
				lapp.sprite.width = lapp.size0 + frac * (lapp.size1 - lapp.size0);
				lapp.sprite.height = lapp.size0 + frac
						* (lapp.size1 - lapp.size0);
				if (lapp.currentTicks == lapp.totalTicks)
					lapp.active = false;
			}
		}
	}

	/*
	 * Important! this function handles the effect timer of the game, the size
	 * of the spotlight and the positions of the moving platforms.
	 */
	private void updateWorldEffects() {
		// effectTimer counts down one per frame and stops at 0. It is set to 700 when a glass
		// target breaks, and it drives the spotlight size below.
		if (mGameData.effectTimer > 0)
			mGameData.effectTimer--;

		for (int idNo = 0; idNo < mLevelData.nPlatforms; idNo++) {
			final LMB_Platform platform = mLevelData.myPlatforms[idNo];

			// A platform waits out pauseTimer frames at each end before moving again.
			if (platform.pauseTimer == 0) {
				if (platform.isMoving) {
					double distance1 = Math.pow(platform.position1.x
							- platform.object.position.x, 2)
							+ Math.pow(platform.position1.y
									- platform.object.position.y, 2);
					double distance2 = Math.pow(platform.position2.x
							- platform.object.position.x, 2)
							+ Math.pow(platform.position2.y
									- platform.object.position.y, 2);
					// An end counts as reached within 5 units (squared distance under 25), and
					// bDest records that the platform has arrived at position2. Arriving reverses
					// its velocity and pauses it for 100 frames. The first arrival after a trigger
					// also stops the platform and sets waitForBall, leaving it parked until
					// isMoving is set again.
					if (distance2 < 25 && !platform.bDest) {
						platform.bDest = true;
						platform.pauseTimer = 100;
						platform.object.velocity.x = -platform.velocity.x;
						platform.object.velocity.y = -platform.velocity.y;
						if (platform.firstApproach == true) {
							platform.waitForBall = true;
							platform.isMoving = false;
							platform.firstApproach = false;
						}
					}
					// Back at position1 the platform heads toward position2 again at its base
					// velocity, not at the sevenfold trigger velocity.
					if (distance1 < 25 && platform.bDest) {
						platform.pauseTimer = 100;
						platform.bDest = false;
						platform.object.velocity.x = platform.velocity.x;
						platform.object.velocity.y = platform.velocity.y;
					}
					// Movement uses one physics interval per frame, however many physics sub-steps
					// run.
					platform.object.position.x += platform.object.velocity.x
							* mGameData.getPhysInterval();
					platform.object.position.y += platform.object.velocity.y
							* mGameData.getPhysInterval();
				}
			} else {
				platform.pauseTimer--;
			}
		}

		// While effectTimer is above 200 the spotlight is doubled to 2800. From 200 down it
		// shrinks linearly, so effectTimer 100 gives 1400 + 1400 * 100 / 200 = 2100, and it
		// reaches 1400 at 0.
		if (mLevelData.bSpotLightOn) {
			if (mGameData.effectTimer > 0) {
				LMB_GLObject spotLight = mLevelData.spotLight;
				if (mGameData.effectTimer > 200) {
					spotLight.width = 1400 * 2;
					spotLight.height = 1400 * 2;
				} else {

					spotLight.width = 1400
							+ 1400L
							* mGameData.effectTimer
							/ (200 * 1.0);
					spotLight.height = 1400
							+ 1400L
							* mGameData.effectTimer
							/ (200 * 1.0);
				}
			} else {
				LMB_GLObject spotLight = mLevelData.spotLight;
				spotLight.width = 1400;
				spotLight.height = 1400;
			}
		}
	}

	/**
	 * levelTimer counts hundredths of a second. Each frame it drops by 100 times the physics
	 * interval and stops at 0. Digit sprites 0-1 show minutes, 3-4 seconds and 6-7 hundredths;
	 * sprites 2 and 5 are not touched. For levelTimer 12345.6, hundredths = 45, seconds =
	 * (int)(12300.6 % 6000) / 100 = 3 and minutes = (int)(12000.6 / 6000) = 2, shown as 02, 03,
	 * 45.
	 */
	private void updateTimer() {
		LMB_Timer mTimer = mGameData.timer;
		// We go in 1/100ths of seconds
		mTimer.levelTimer -= 100.0 * mGameData.getPhysInterval();
		if (mTimer.levelTimer <= 0) {
			mTimer.levelTimer = 0;
		}
		int remainder100ths = (int) mTimer.levelTimer % 100;
		int remainderSecs = (int) ((mTimer.levelTimer - remainder100ths) % 6000) / 100;
		int remainderMins = (int) ((mTimer.levelTimer - remainder100ths - remainderSecs * 100) / 6000);

		mTimer.mTimerDigits.sprites.get(7).strength = remainder100ths % 10;
		mTimer.mTimerDigits.sprites.get(6).strength = remainder100ths / 10;
		mTimer.mTimerDigits.sprites.get(4).strength = remainderSecs % 10;
		mTimer.mTimerDigits.sprites.get(3).strength = remainderSecs / 10;
		mTimer.mTimerDigits.sprites.get(1).strength = remainderMins % 10;
		mTimer.mTimerDigits.sprites.get(0).strength = remainderMins / 10;

		// timeOver pauses the game at once, so update() stops calling here on the following frame.
		if (mTimer.levelTimer <= 0) {
			timeOver();
		}
		// The magnet, bumper and timer-window effects all run off this method, so they stop with
		// the clock during the finish transition.
		updateMagnetTimer();

		if (mGameData.timerWindowEffectPositive > 0)
			mGameData.timerWindowEffectPositive--;
		if (mGameData.timerWindowEffectNegative > 0)
			mGameData.timerWindowEffectNegative--;

		updateBumperTimer();
	}

	/**
	 * A bumper timer of 0 means idle. A positive timer counts down one per frame and deactivates
	 * its bumper when it reaches 0.
	 */
	private void updateBumperTimer() {
		for (int starIdx = 0; starIdx < mLevelData.bumpers.nSprites; starIdx++) {
			LMB_GLObject star = mLevelData.bumpers.sprites.get(starIdx);
			if (star.timer != 0) {
				star.timer -= 1;
				if (star.timer == 0) {
					star.active = false;
				}
			}
		}
	}

	/**
	 * All magnets share one countdown: every 300 calls they flip active together and the count
	 * restarts at 300. The equality test relies on shareTimer stepping down by ones from a whole
	 * number to exactly 0.
	 */
	private void updateMagnetTimer() {
		LMB_SpriteArray magnets = mLevelData.magnets;

		magnets.shareTimer -= 1;
		if (magnets.shareTimer == 0) {
			magnets.active = !magnets.active;
			for (int nIdx = 0; nIdx < magnets.nSprites; nIdx++) {
				LMB_GLObject magnet = magnets.sprites.get(nIdx);
				magnet.active = magnets.active;
			}
			magnets.shareTimer = 300.0;
		}
	}

	/*
	 * This function updates the jump up counter of the ball when jumping
	 */
	private void updateJumpCharge() {
		// While a touch is held, the charge grows one per frame and stops at 29, which onTouchUp
		// turns into the highest jump velocity.
		if (mGameData.bTouchTimerActive) {
			if (mBall.getJumpChargeTime() < 30 - 1) {
				mBall.incrementJumpChargeTime(1);
			}
		}
	}

	/*
	 * This function sets all the visuals which needs to be updated every frame,
	 * it handles the position, shadow, size and other visual attributes of the game.
	 * 
	 */
	private void updateVisuals() {
		// With Perspective observer looking from above along the negative
		// z-axes. The observer is assumed to be at distance D = 9 from the
		// level.
		double Dpar = 9.0;
		// Perspective scale for an observer at height 9: D = 9 / (9 - z). At z = 1 it is 1.125, so
		// a 25-unit ball is drawn 28.125 wide.
		double D = Dpar / (Dpar - mBall.getPosZ());

		if (!mBall.isFalling()) {
			double b = mBall.getInitBallSize() * D;
			mBall.setWidth(b);
			mBall.setHeight(b);
		} else {

			// A falling ball above the floor grows linearly with height and keeps drifting at the
			// entry velocity saved in executeGameLogic. Its position comes from pVector here, not
			// from the physics.
			if (mBall.getPosZ() >= 0.0) {
				mBall.setWidth(mBall.initBallSize * (1.0 + mBall.getPosZ()));
				mBall
						.setHeight(mBall.initBallSize * (1.0 + mBall.getPosZ()));
				mBall.incrementPVectorX(mGameData.entryXV
						* mGameData.getPhysInterval());
				mBall.incrementPVectorY(mGameData.entryYV
						* mGameData.getPhysInterval());
				mBall.setPosX(mBall.getpVector().x);
				mBall.setPosY(mBall.getpVector().y);
			} else {
				// Below the floor D drops under 1, so the ball shrinks and its drift slows by D to
				// the power 2.5. At z = -9, D = 0.5 and the drift is about 0.18 of the entry
				// velocity.
				mBall.setWidth(mBall.initBallSize * Math.pow(D, 1.0));
				mBall.setHeight(mBall.initBallSize * Math.pow(D, 1.0));
				mBall.incrementPVectorX(Math.pow(D, 2.5) * mGameData.entryXV
						* mGameData.getPhysInterval());
				mBall.incrementPVectorY(Math.pow(D, 2.5) * mGameData.entryYV
						* mGameData.getPhysInterval());
				mBall.setPosX(mBall.getpVector().x);
				mBall.setPosY(mBall.getpVector().y);
			}
		}

		// Broken glass fades by 0.02 per frame, so a piece at alpha 1.0 disappears after about 50
		// frames.
		for (int i = 0; i < mLevelData.glassBreaks.nSprites; i++) {
			LMB_GLObject glassBreak = mLevelData.glassBreaks.sprites.get(i);
			if (glassBreak.isFading) {
				glassBreak.alpha -= 0.02;
				if (glassBreak.alpha <= 0.0) {
					glassBreak.visible = false;
					glassBreak.isFading = false;
				}
			}
		}

		// Visible targets get a shadow 1.4 times their size; the ball shadow below uses 1.45.
		for (int Idx = 0; Idx < mLevelData.targets.nSprites; Idx++) {
			LMB_GLObject target = mLevelData.targets.animations.get(Idx).sprite;
			LMB_GLObject shadow = mLevelData.targets.shadows.get(Idx);
			if (target.visible) {
				createShadow(target.position, shadow, target.tall);
				scaleShadow(target.width, target.height, shadow, 1.4);
			}
		}
		createShadow(mBall.getPosition(), mLevelData.ballShadow,
				mBall.getTall());
		scaleShadow(mBall.getWidth(), mBall.getHeight(),
				mLevelData.ballShadow, 1.45);
		updateBallTexture();
	}

	private void scaleShadow(double w, double h, LMB_GLObject shadow,
			double shadowMagnify) {
		shadow.width = w * shadowMagnify;
		shadow.height = h * shadowMagnify;
	}

	/**
	 * Projects the shadow away from a light above the visible center of the level at height 3400,
	 * so higher objects cast shadows displaced further from the light and fainter. The object's
	 * height is z plus its tall value, minus 1 when it stands over a barrier cell (map value 2 or
	 * in the 20s). The shadow is shifted by the offset from the light times distOffset. Alpha
	 * starts at 0.75 and drops by a tenth of the length of (z, shiftX/35, shiftY/35), so an object
	 * at z 2.5 directly under the light gets 0.5.
	 */
	private void createShadow(LMB_Vector ballPos, LMB_GLObject bshadow,
			double ballheightten) {
		double x0 = ballPos.x;
		double y0 = ballPos.y;
		double z0 = ballPos.z;
		double offset = 0.0;

		int val = getLevelData(ballPos);
		if (val / 10 == 2 || val == 2) {
			// height of the barrier above the level;
			offset = 1.0 + 0.0;
		}

		// Assume the light source is shining from the center of the level
		double xlightSourcePos = mGameData.cameraPosX + mLevelData.levelWidth
				/ 2.0;
		double ylightSourcePos = mGameData.cameraPosY + mLevelData.levelHeight
				/ 2.0;

		double l = Math.sqrt(Math.pow((xlightSourcePos - x0), 2)
				+ Math.pow((ylightSourcePos - y0), 2));
		// The light source is placed at height 3400 above the level
		double distOffset = l * (z0 + ballheightten - offset)
				/ (3400.0 - (z0 + ballheightten - offset));

		double cosTheta = ((xlightSourcePos - x0) * distOffset);
		double sinTheta = ((ylightSourcePos - y0) * distOffset);
		double xpos = x0 - cosTheta;
		double ypos = y0 - sinTheta;

		bshadow.position.x = xpos;
		bshadow.position.y = ypos;

		double opacityFactor = 0.75 - Math.sqrt(Math.pow(z0, 2)
				+ Math.pow(cosTheta / 35.0, 2) + Math.pow(sinTheta / 35.0, 2)) / 10.0;

		bshadow.alpha = opacityFactor;
	}

	/**
	 * Reads the level map cell under a position, indexing rows by y and columns by x. Out-of-range
	 * coordinates are clamped into the level first, and the clamping writes back into the passed
	 * vector.
	 */
	private int getLevelData(LMB_Vector ballpos) {
		int x = (int) Math.round(ballpos.x);
		int y = (int) Math.round(ballpos.y);

		if (ballpos.x < 0) {
			ballpos.x = 0;
		} else if (ballpos.x > mLevelData.levelWidth - 1) {
			ballpos.x = mLevelData.levelWidth - 1;
		}

		if (ballpos.y < 0) {
			ballpos.y = 0;
		} else if (ballpos.y > mLevelData.levelHeight - 1) {
			ballpos.y = mLevelData.levelHeight - 1;
		}

		int i0 = (int) Math.round(ballpos.y);
		int j0 = (int) Math.round(ballpos.x);
		final int val = mLevelData.mBLevelArray.get(i0)[j0];
		return val;
	}

	/*
	 * This function selects the four ball textures (out of 16) shown for
	 * the current rolling angles of the ball.
	 */
	private void updateBallTexture() {

		// Rolling angles grow with the distance travelled. The step is a ninth of it when the ball
		// is off both the floor (z 0) and the barrier top (z 1), otherwise a third.
		if (mBall.getPosZ() != 0
				&& mBall.getPosZ() != 1)
			{
			mBall.angleX += mBall.getVelX() * mGameData.getPhysInterval()
					/ (3 * 3);
			mBall.angleY += mBall.getVelY() * mGameData.getPhysInterval()
					/ (3 * 3);
		} else if (mBall.getPosZ() != 0){
			mBall.angleX += mBall.getVelX() * mGameData.getPhysInterval() / 3;
			mBall.angleY += mBall.getVelY() * mGameData.getPhysInterval() / 3;
		} else {
			mBall.angleX += mBall.getVelX() * mGameData.getPhysInterval() / 3;
			mBall.angleY += mBall.getVelY() * mGameData.getPhysInterval() / 3;
		}

		// The integer parts of the angles, mod 4, pick a cell in a 4 by 4 grid of 16 textures. The
		// four shown are that cell, its next column, its next row and the diagonal, wrapped mod
		// 16. With angleX 5.7 and angleY 2.2, i0 = 1 and j0 = 2, giving textures 6, 7, 10 and 11.
		int i0 = (int) Math.abs(mBall.angleX) % 4;
		int j0 = (int) Math.abs(mBall.angleY) % 4;

		mBall.displayTextures[0] = i0 * 4 + j0;
		mBall.displayTextures[1] = (i0 * 4 + j0 + 1) % 16;
		mBall.displayTextures[2] = ((i0 + 1) * 4 + j0) % 16;
		mBall.displayTextures[3] = ((i0 + 1) * 4 + j0 + 1) % 16;
	}

	/*
	 * This function handles all the logic of the game such as elements
	 * the ball interacts with for eg.
	 * the logic for barriers, floors, and physics for those objects.
	 */
	private void executeGameLogic() {
		// Ball can fall off if:
		// i) if height is 0 (at z = 0) and the floor count is below 4.
		// ii) if ball is below z = -0.1
		if ((mBall.getPosition().z < 0.05 && mGameData.myFloor.count < 4 || mLevelData.ball
				.getPosZ() <= -0.1) && !mBall.isFalling()) {
			// Start the falling of the ball
			mBall.setFalling(true);
			// Falling hides the ball shadow and saves the entry position and velocity;
			// updateVisuals then moves the ball from pVector with that velocity.
			mLevelData.ballShadow.visible = false;
			mGameData.entryX = mBall.getPosX();
			mGameData.entryY = mBall.getPosY();
			mGameData.entryXV = mBall.getVelX();
			mGameData.entryYV = mBall.getVelY();
			mBall.setpVector(mBall.getPosition());
			// bShowDeathOverlay lets CheckDeath show the death overlay and apply its time penalty
			// once per fall.
			mGameData.bShowDeathOverlay = true;
		}

		// Check if the ball has fallen off the level
		CheckDeath();
		// The checks below run every frame even while falling. CheckDeath runs first, so the later
		// checks see a level that may just have been reset.
		CheckGlassBreak();
		CollectStars();
		CollectSuperStars();
		CheckPointsCheck();
		CheckVictory();
	}

	/**
	 * Map values of 10 and above mark checkpoint cells, and the value minus 10 indexes
	 * checkPoints: value 13 gives checkpoint 3, value 25 gives checkpoint 15. Each checkpoint
	 * fires once, with sound and overlay, and moves the restart point there. Indices of 10 or more
	 * restart at barrier height z = 1. Reading the cell also clamps the vector returned by
	 * getPosition into the level.
	 */
	private void CheckPointsCheck() {

		int dataval = getLevelData(mBall.getPosition());
		int worldlevel = dataval / 10;

		if (worldlevel > 0) {
			int itemlevel = dataval - (10);
			if (!mLevelData.checkPoints[itemlevel].reached) {
				createOverlay(3);
				mSoundMgr.playSound(LMB_SoundManager.SoundEffects.CHECKPOINT);
				mLevelData.checkPoints[itemlevel].reached = true;
				mLevelData.startX = (int) (mLevelData.checkPoints[itemlevel].x);
				mLevelData.startY = (int) (mLevelData.checkPoints[itemlevel].y);
				if (itemlevel >= 10) {
					mLevelData.startZ = 1.0;
				} else {
					mLevelData.startZ = 0.0;
				}
				mBall.startBallSize = mBall.initBallSize;
			}
		}

	}

	/*
	 * When the ball passes, this breaking window animation is created on the glass
	 */
	private void CheckGlassBreak() {

		// check if ball just passed the glass barrier
		if (mBall.getPosZ() > 4 + 1.6 && mGameData.bCanBreak) {
			// A jump carrying the ball above z 5.6 while bCanBreak is set breaks the glass.
			// bCanBreak is cleared below, so another break waits until it is set again.
			mSoundMgr
					.playSound(LMB_SoundManager.SoundEffects.GLASSSHATTER);
			// The previous slot starts fading and the next slot in the ring gets the new break.
			// The index returns to 0 once it passes maxSprites + 1.
			mLevelData.glassBreaks.sprites.get(mLevelData.currGlassBreak).isFading = true;
			mLevelData.currGlassBreak++;
			if (mLevelData.currGlassBreak > (mLevelData.glassBreaks.maxSprites + 1))
				mLevelData.currGlassBreak = 0;

			LMB_GLObject glassBreak = mLevelData.glassBreaks.sprites.get(mLevelData.currGlassBreak);
			glassBreak.position = new LMB_Vector(mBall.getPosition());
			glassBreak.alpha = 1.0;
			glassBreak.isFading = false;
			glassBreak.visible = true;
			glassBreak.rotation = Math.random() * 360;
			// The break image scales with the ball size relative to 25, so a 40-unit ball gives
			// 1.6 times shareWidth.
			glassBreak.width = mLevelData.glassBreaks.shareWidth * (mBall.initBallSize / 25);
			glassBreak.height = mLevelData.glassBreaks.shareHeight * (mBall.initBallSize / 25);
			mGameData.bCanBreak = false;

			for (int Idx = 0; Idx < mLevelData.targets.nSprites; Idx++) {
				LMB_GLObject target = mLevelData.targets.animations.get(Idx).sprite;
				LMB_GLObject shadow = mLevelData.targets.shadows.get(Idx);

				// Changing Size.
				double distSqr = Math.pow(
						(mBall.getPosX() - target.position.x), 2)
						+ Math.pow(
								(mBall.getPosY() - target.position.y), 2);
				// A target within 30 units (squared distance under 900) that has not yet been hit
				// (strength 0) is consumed. It hides, becomes the restart point at barrier height,
				// and starts the 700-frame spotlight effect.
				if (distSqr < 900 && target.strength == 0) {
					target.visible = false;
					shadow.visible = false;
					target.strength = 1;
					mLevelData.startX = (int) target.position.x;
					mLevelData.startY = (int) target.position.y;
					mLevelData.startZ = 1.0;
					mGameData.effectTimer = 700;

					if (mLevelData.levelName.equals("v03")) {
						mLevelData.pathWindow.strength = 1;
						mLevelData.tipWindow.strength = 1;
					} else if (mLevelData.levelName.equals("v04")) {
						mLevelData.tipWindow.strength = 1;
					}

					// Vibrate the phone
					mSoundMgr.vibrate(300);

					// A target with a positive idNo starts every platform sharing that idNo at 7
					// times its base velocity. With applyChanges set, each platform is started
					// only once and marked triggered; CheckDeath uses that mark to restart it
					// after a death.
					if (mLevelData.targets.animations.get(Idx).sprite.idNo > 0) {
						for (int idNo = 0; idNo < mLevelData.nPlatforms; idNo++) {

							LMB_Platform platform = mLevelData.myPlatforms[idNo];

							if (platform.idNo == mLevelData.targets.animations
									.get(Idx).sprite.idNo) {
								if (mGameData.applyChanges) {
									if (!platform.triggered) {
										platform.isMoving = true;
										platform.firstApproach = true;
										platform.object.velocity.x = 7
												* platform.velocity.x;
										platform.object.velocity.y = 7
												* platform.velocity.y;
										platform.triggered = true;
									}
								} else {
									platform.isMoving = true;
									platform.firstApproach = true;
									platform.object.velocity.x = 7
											* platform.velocity.x;
									platform.object.velocity.y = 7
											* platform.velocity.y;
								}
							}
						}
					}

					// The previous size is kept in startBallSize. Target type 0, 1 or 2 sets the
					// ball to 25, 13 or 40, and updatePhysics matches these exact values to pick
					// its speed factor.
					mBall.startBallSize = mBall.initBallSize;

					if (target.type == 0) {
						mBall.initBallSize = 25.0;
					} else if (target.type == 1) {
						mBall.initBallSize = 13.0;
					} else if (target.type == 2) {
						mBall.initBallSize = 40.0;
					}
				}
			}
		}
	}

	/*
	 * Star Coins are collected to get extra timer on the clock
	 */
	private void CollectStars() {
		// NOTE: Special case of adding to timer.
		// If the ball touches the star then we make the star disappear.
		for (int Idx = 0; Idx < mLevelData.coins.nSprites; Idx++) {
			LMB_GLObject coinLarge = mLevelData.coins.animations.get(Idx).sprite;
			if (coinLarge.visible) {
				double distSqr = Math.pow(
						(mBall.getPosX() - coinLarge.position.x), 2)
						+ Math.pow(
								(mBall.getPosY() - coinLarge.position.y), 2);
				// A coin is taken when the ball and coin circles overlap and their heights differ
				// by under 0.5. Overlap means the centre distance is below half the ball size plus
				// half the coin width, so a 25-unit ball and 20-wide coins give a limit of 22.5
				// units.
				if (distSqr < Math.pow(mBall.getInitBallSize() / 2.0
						+ mLevelData.coins.shareWidth / 2.0, 2)
						&& Math.abs(mBall.getPosZ() - coinLarge.position.z) < 0.5) {
					coinLarge.visible = false;
					createOverlay(1);
					// Adds 50 hundredths, half a second, and counts the coin off numberOfStars,
					// which CheckVictory uses to end bonus levels.
					mGameData.timer.levelTimer += 50;
					mSoundMgr
							.playSound(LMB_SoundManager.SoundEffects.STAR);
					mGameData.timerWindowEffectPositive = 100;
					mLevelData.numberOfStars--;
					if (mLevelData.bonusLevel) {
						updateStarWindow();
					}
				}
			}
		}
	}

	/*
	 * SuperCoins are collected to get the most amount of clock counter
	 */
	private void CollectSuperStars() {

		// NOTE: Special case of adding to timer.
		// If the ball touches the super star then we make it disappear.
		for (int Idx = 0; Idx < mLevelData.superCoins.nSprites; Idx++) {
			LMB_GLObject superCoin = mLevelData.superCoins.animations.get(Idx).sprite;
			if (superCoin.visible) {
				double distSqr = Math.pow(
						(mBall.getPosX() - superCoin.position.x), 2)
						+ Math.pow((mBall.getPosY() - superCoin.position.y),
								2);
				if (distSqr < Math.pow(mBall.getInitBallSize() / 2.0
						+ mLevelData.superCoins.shareWidth / 2.0, 2)
						&& Math.abs(mBall.getPosZ() - superCoin.position.z) < 0.5) {
					superCoin.visible = false;
					createOverlay(0);
					// A super coin adds 500 hundredths, five seconds, and counts toward the same
					// numberOfStars as ordinary coins.
					mGameData.timer.levelTimer += 500;
					mSoundMgr
							.playSound(LMB_SoundManager.SoundEffects.SUPERCOIN);
					mGameData.timerWindowEffectPositive = 100;
					mLevelData.numberOfStars--;
					if (mLevelData.bonusLevel) {
						updateStarWindow();
					}
				}
			}
		}
	}

	/*
	 * This function updates the star window display.
	 */
	private void updateStarWindow() {

		// Split the number of stars left into digits
		int _100th = mLevelData.numberOfStars / 100;
		int _10th = (mLevelData.numberOfStars - _100th * 100) / 10;
		int _1th = mLevelData.numberOfStars - _100th * 100 - _10th * 10;

		// The three digit sprites show the count left, so 123 shows as 1, 2 and 3. A count above
		// 999 would put a value over 9 in the first sprite.
		mGameData.starsCounterDigits.sprites.get(0).strength = (_100th);
		mGameData.starsCounterDigits.sprites.get(1).strength = (_10th);
		mGameData.starsCounterDigits.sprites.get(2).strength = (_1th);

	}

	/*
	 * Handles a falling ball: resets the level once it has fallen far enough
	 * and shows the death overlay with its time penalty.
	 */
	private void CheckDeath() {
		// Acts only on a falling ball. applyChanges gates the level reset, while the overlay and
		// penalty below run regardless.
		if (mBall.isFalling()) {

			// Below z -70 the level resets to its last restart point, counting a death. The ball
			// size chosen by the last target survives reInitBall, and every platform already
			// triggered moves again at 7 times its base velocity.
			if (mBall.getPosZ() < -70) {
				if (mGameData.applyChanges) {
					mGameData.numDeath++;
					double temp = mBall.getInitBallSize();

					long pTimer = mGameData.effectTimer;
					mLevelData.reInitLevelData(true);
					mBall.reInitBall();

					for (int idNo = 0; idNo < mLevelData.nPlatforms; idNo++) {

						LMB_Platform platform = mLevelData.myPlatforms[idNo];
						if (platform.triggered == true) {
							platform.isMoving = true;
							platform.firstApproach = true;
							platform.object.velocity.x = platform.velocity.x * 7;
							platform.object.velocity.y = platform.velocity.y * 7;
						}
					}
					mBall.setInitBallSize(temp);
				}
			}

			// call only when ball first falls
			if (mBall.getPosZ() < -5 && mGameData.bShowDeathOverlay) {
				// Costs 1000 hundredths, ten seconds. updateTimer floors the clock at 0 on the
				// next frame and calls timeOver if it has reached 0.
				createOverlay(2);
				mGameData.bShowDeathOverlay = false;
				mGameData.timerWindowEffectNegative = 100;
				mGameData.timer.levelTimer -= 1000;
			}

			// this is done to move the ball down from zero so that we can
			// have the ball to fall nicely
			if (mBall.getPosZ() == 0.0) {
				mBall.setVelZ(-3.0);
			}
		}
	}

	/*
	 * Check if level is finished
	 * Level has to finish for the stage to complete
	 */
	private void CheckVictory() {
		// The finish triggers once, when the ball is within 16 units of the goal and not falling,
		// or when a bonus level has no stars left. It plays the fanfare, saves the result through
		// stageFinished and starts a 150-frame transition.
		boolean allCollected = false;

		if (mLevelData.numberOfStars == 0)
			allCollected = true;

		/**
		 * The level is finished when the ball reaches the goal, or in a bonus
		 * level when all the stars are collected
		 */
		if ((((Math.pow(mLevelData.goal.position.x - mBall.getPosX(), 2) + Math
				.pow(mLevelData.goal.position.y - mBall.getPosY(), 2)) < 16 * 16 && !mBall
				.isFalling())
				|| (allCollected && mLevelData.bonusLevel))
				&& !mLevelData.bTransitionLevels) {
			mLevelData.bTransitionLevels = true;
			mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER,
					(float) 0.1 * 1 / 100);
			mSoundMgr
					.playSound(LMB_SoundManager.SoundEffects.CONGRATS);
			if (mLevelData.bonusLevel) {
				// In a bonus level the ball is slowed to a near standstill wherever the last star
				// was taken.
				mBall.setVelX(0.001);
				mBall.setVelY(0.001);
			}
			mLevelData.bTransitionLevels = true;
			mGameData.transitionStage = 150;
			stageFinished();
		} else if (mLevelData.bTransitionLevels) {
			// transitionStage counts down from 150 to 0, and at 0 levelCleared ends the game. From
			// 150 to 51 the ball and its shadow fade and the trophy image grows. At 100, frac is
			// 0.5, giving alpha 0.5 and a trophy 220 * 0.75 = 165 wide with alpha 0.5. From 50 to
			// 1 nothing changes.
			if (mGameData.transitionStage == 0) {
				levelCleared();
			} else {
				if (mGameData.transitionStage > 50) {
					double frac = (double) (mGameData.transitionStage - 50)
							/ ((150 - 50) * 1.0);
					mBall.setAlpha((float) (frac));
					mLevelData.ballShadow.alpha = mBall.getAlpha();
					mGameData.achievement.width = 220 * (1 - frac * frac);
					mGameData.achievement.height = 220 * (1 - frac * frac);
					mGameData.achievement.alpha = 1 - frac;
				}
				mGameData.transitionStage--;

			}
		}

	}

	/*
	 * Records a cleared stage: its best time, the trophy shown in game and
	 * the next stage (or after the last stage, the world) it unlocks.
	 */
	private void stageFinished() {
		// The best time saved is the time left on the clock, in hundredths. Level names are one
		// world letter and two stage digits: "i07" gives world 1, stage 7, and unlocks stage 8.
		// Stage 10 or above calls lastStageFinish instead.
		LMB_Settings settings = LMB_Settings.getInstance();
		String levelName = mLevelData.levelName;
		settings.saveBestTime(levelName, mGameData.timer.levelTimer);
		LMB_Settings.TrophyType trophy = settings.getTrophyTypeInGame(levelName);
		if (trophy == LMB_Settings.TrophyType.GOLD)
			mGameData.achievement.texture = RDecoder.instance().decode("drawable", "ach_gold");
		else if (trophy == LMB_Settings.TrophyType.SILVER)
			mGameData.achievement.texture = RDecoder.instance().decode("drawable", "ach_silver");
		else
			mGameData.achievement.texture = RDecoder.instance().decode("drawable", "ach_bronze");

		int world = stageNameMap.get(levelName.substring(0, 1));
		int stage = Integer.parseInt(levelName.substring(1, 3));
		if (stage < 10)
			settings.setStageUnlocked(world, stage + 1);
		else
			settings.lastStageFinish(world);
	}

	/**
	 * Ending the level goes through setGameOver, so the stats are logged.
	 */
	private void levelCleared() {
		setGameOver(true);
	}

	/**
	 * This releases the game data, level data and sounds
	 */
	public void unloadData() {
		// Releases the shared data, then drops the sound manager and the context. Methods that use
		// mSoundMgr or mContext must not run after this.
		mGameData.unload();
		mLevelData.unload();
		LMB_Platform.unload();
		mSoundMgr.unload();
		mSoundMgr = null;

		LMB_Overlay.unload();
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		mContext = null;
	}

	/**
	 * Each sub-step blends 40 percent of the filtered tilt with 60 percent of the previous
	 * acceleration, smoothing input. Small balls (13) get factor 1.12 and large ones (40) 0.925.
	 * For tilt 0.5 and previous acceleration 0.2, a normal ball gets 0.4 * 0.5 + 0.6 * 0.2 = 0.32.
	 */
	private void updatePhysics() {

		float ballFactor = 1.0F;
		// If small ball then we want it to move faster.
		if (mBall.initBallSize == 13.0) {
			ballFactor = 1.12F;
		} else if (mBall.initBallSize == 40.0) {
			ballFactor = 0.925F;
		}

		mBall.setAccelerationXY(ballFactor * 0.4 * mAccelerometerX
				+ mBall.getAcceleration().x * 0.6,
				ballFactor * 0.4 * mAccelerometerY
						+ mBall.getAcceleration().y * 0.6);

		mPhysicsMgr.updatePhysics();
	}

	/**
	 * Accelerometer Sensor Code
	 */
	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		// Averages the last five samples per axis, negates the result, adds the calibration and
		// scales by a tenth. Five samples of 2.0 with zero calibration give -10 / 5 / 10 = -0.2.
		// Before five samples arrive the sum is still divided by 5, so early values are smaller.
		// Between levels or while paused the tilt is 0, and the queues keep their old samples.
		if (!mLevelData.bTransitionLevels && !mGameData.gameIsPaused) {
			// Average over the last 5 values
			if (accelListX.size() >= 5) {
				accelXSum -= accelListX.remove();
			}
			accelListX.add(x);
			accelXSum += x;

			if (accelListY.size() >= 5) {
				accelYSum -= accelListY.remove();
			}
			accelListY.add(y);
			accelYSum += y;

			mAccelerometerX = accelXSum * -1.0 / 5.0;
			mAccelerometerY = accelYSum * -1.0 / 5.0;

			mAccelerometerX += LMB_Settings.getInstance().getCalibrationX();
			mAccelerometerY += LMB_Settings.getInstance().getCalibrationY();
			mAccelerometerX /= 10.0;
			mAccelerometerY /= 10.0;
		} else {
			mAccelerometerX = 0;
			mAccelerometerY = 0;
		}
	}

	@Override
	public void onShake(float force) {
	}

	/**
	 * Touch Event Code
	 */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are ignored once the data is unloaded. Only ACTION_UP and ACTION_DOWN are
		// handled, and every other action is still consumed.
		if (mGameData == null || mGameData.unloaded == true)
			return false;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			onTouchUp(v, event);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onTouchDown(v, event);
		}

		return true;
	}

	private void onTouchDown(View v, MotionEvent event) {
		// A pause-menu button only changes to its pressed image. Elsewhere, a press starts
		// charging a jump only if the ball is not falling and either contact count is at least 8.
		if (v.getId() == RDecoder.instance().decode("id", "restart_button")
				|| v.getId() == RDecoder.instance().decode("id", "resume_button")
				|| v.getId() == RDecoder.instance().decode("id", "quit_button")) {
			pauseMenuTouchDown(v);
		} else {
			if (!mGameData.gameIsPaused) {
				if (!mBall.isFalling()
						&& (mGameData.myFloor.count >= 8 || mGameData.myBarrier.count >= 8)) {
					mBall.setJumpChargeTime(0);
					mGameData.bTouchTimerActive = true;
					mBall.setReadyJump(true);
				}
				// This makes the UI Thread wait until
				// the Render Thread finishes with the current frame.
				synchronized (touchEventObj) {
					// The one-second limit keeps the UI thread from hanging if no frame runs.
					try {
						touchEventObj.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * This function creates the jumpup action of the ball.
	 * 
	 */
	private void onTouchUp(View v, MotionEvent event) {
		// The charge stops on any release, including releases on pause-menu buttons.
		mGameData.bTouchTimerActive = false;
		if (v.getId() == RDecoder.instance().decode("id", "restart_button")
				|| v.getId() == RDecoder.instance().decode("id", "resume_button")
				|| v.getId() == RDecoder.instance().decode("id", "quit_button")) {
			pauseMenuTouchUp(v, event);
		} else {
			if (!mGameData.gameIsPaused) {

				boolean canJump = false;
				final double MAX_JUMP_VELOCITY_AT_FLOOR = 35.0;
				final double MAX_JUMP_VELOCITY_AT_PLATFORM = 43.5;
				// Ball is on floor or barrier, can jump. Let go of screen. Ball
				// should jump a certain distance based on how long you
				// have pressed
				if ((mBall.getPosZ() < 0.75
						&& mGameData.myFloor.count > 8
						|| (mBall.getPosZ() < 1 + 0.75
								&& mBall.getPosZ() > 1 - 0.1
								&& mGameData.myBarrier.count > 8))
						&& !mBall.isFalling() && mBall.getJumpChargeTime() <= 60) {
					// A jump needs the ball within 0.75 above the floor with floor count over 8,
					// or between 0.9 and 1.75 with barrier count over 8. The ball must also not be
					// falling.
					canJump = true;
				}

				if (canJump) {
					if (mBall.isReadyJump()) {
						mBall.setReadyJump(false);
						// A charge under 10 frames gives the base 35; longer charges scale toward
						// 43.5. A charge of 10 gives 35 + 8.5 * 11 / 30, about 38.1, and the cap
						// of 29 gives exactly 43.5.
						if (mBall.getJumpChargeTime() < 10) {
							mBall.setVelZ(MAX_JUMP_VELOCITY_AT_FLOOR);
						} else {
							mBall.setVelZ(MAX_JUMP_VELOCITY_AT_FLOOR
									+ (MAX_JUMP_VELOCITY_AT_PLATFORM - MAX_JUMP_VELOCITY_AT_FLOOR)
									* ((double) (mBall.getJumpChargeTime() + 1)
									/ (30 * 1.0)));
						}
						// Called only after a jump has actually been started.
						mPhysicsMgr.updatePlatformJump();
					}
				}
				// The charge resets after every release, so the next press starts from 0 even if
				// no jump happened.
				mBall.setJumpChargeTime(0);
				synchronized (touchEventObj) {
					try {
						touchEventObj.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Swaps the pressed button's background to its pressed drawable, on the UI thread through the
	 * controller's handler. The view is matched by id against the three menu buttons that
	 * onTouchDown has already checked.
	 */
	private void pauseMenuTouchDown(final View view) {
		final LMB_GameController sys = (LMB_GameController) mContext;
		sys.mHandler.post(new Runnable() {
			@Override
			public void run() {
				final LMB_GameController sys = (LMB_GameController) mContext;
				ImageButton img = null;
				int imgIdx = -1;
				if (view.getId() == RDecoder.instance().decode("id", "quit_button")) {
					img = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "quit_button"));
					imgIdx = RDecoder.instance().decode("drawable", "quit_dwn");
				} else if (view.getId() == RDecoder.instance().decode("id", "resume_button")) {
					img = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "resume_button"));
					imgIdx = RDecoder.instance().decode("drawable", "resume_dwn");
				} else if (view.getId() == RDecoder.instance().decode("id", "restart_button")) {
					img = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "restart_button"));
					imgIdx = RDecoder.instance().decode("drawable", "restart_dwn");
				}

				img.setBackgroundResource(imgIdx);
			}
		});
	}

	/**
	 * Acts only if the release lies inside the button, so sliding off cancels. Quit ends the game
	 * and resume unpauses and hides the menu. Restart also resets the level and restores the
	 * paused title and resume button that timeOver changes. The button's normal drawable is
	 * restored in every case.
	 */
	private void pauseMenuTouchUp(final View view, MotionEvent event) {
		final LMB_GameController sys = (LMB_GameController) mContext;
		final ViewGroup pauseScreen = (ViewGroup) sys
				.findViewById(RDecoder.instance().decode("id", "pause_screen"));
		final ImageButton pauseBtn = (ImageButton) sys
				.findViewById(RDecoder.instance().decode("id", "pause_btn"));

		if (view.getId() == RDecoder.instance().decode("id", "quit_button")
				&& intersetRect(view, event)) {
			setGameOver(true);

		} else if (view.getId() == RDecoder.instance().decode("id", "resume_button")
				&& intersetRect(view, event)) {
			menuClosed();
			pauseBtn.setVisibility(View.VISIBLE);
			pauseScreen.setVisibility(View.GONE);
		} else if (view.getId() == RDecoder.instance().decode("id", "restart_button")
				&& intersetRect(view, event)) {

			pauseBtn.setVisibility(View.VISIBLE);
			pauseScreen.setVisibility(View.GONE);

			menuClosed();
			// restart() does nothing during the finish transition, though the menu still closes.
			restart();

			sys.mHandler.post(new Runnable() {
				@Override
				public void run() {
					final LMB_GameController sys = (LMB_GameController) mContext;

					ImageView paused_title = (ImageView) sys
							.findViewById(RDecoder.instance().decode("id", "paused_title"));
					ImageButton resumeBtn = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "resume_button"));
					paused_title.setBackgroundResource(RDecoder.instance().decode("drawable",
							"paused"));
					resumeBtn.setVisibility(View.VISIBLE);
				}
			});
		}

		sys.mHandler.post(new Runnable() {
			@Override
			public void run() {
				final LMB_GameController sys = (LMB_GameController) mContext;

				ImageButton img = null;
				int imgIdx = -1;

				if (view.getId() == RDecoder.instance().decode("id", "quit_button")) {
					img = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "quit_button"));
					imgIdx = RDecoder.instance().decode("drawable", "quit_btn");
				} else if (view.getId() == RDecoder.instance().decode("id", "resume_button")) {
					img = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "resume_button"));
					imgIdx = RDecoder.instance().decode("drawable", "resume_btn");
				} else if (view.getId() == RDecoder.instance().decode("id", "restart_button")) {
					img = (ImageButton) sys
							.findViewById(RDecoder.instance().decode("id", "restart_button"));
					imgIdx = RDecoder.instance().decode("drawable", "restart_btn");
				}

				img.setBackgroundResource(imgIdx);
			}
		});
	}

	/**
	 * Compares the view's hit rectangle, which is in its parent's coordinates, with the touch's
	 * raw screen coordinates.
	 */
	public boolean intersetRect(View v, MotionEvent event) {
		Rect r = new Rect();
		v.getHitRect(r);
		return r != null && r.contains((int) event.getRawX(),
				(int) event.getRawY());
	}

	/**
	 * Setting true logs two stats first: the death count, and coins taken out of all coins and
	 * super coins. For example, 12 coins plus 3 super coins with 4 left logs "11/15". The flag
	 * itself is what isGameOver reports.
	 */
	public void setGameOver(boolean gameOver) {
		if (gameOver) {
			int totalStars = mLevelData.coins.nSprites
					+ mLevelData.superCoins.nSprites;
			XGN.getSharedInstance()
					.logEvent(
							"Game Stats",
							"Stars Collected",
							new StringBuilder()
									.append(totalStars
											- mLevelData.numberOfStars)
									.append("/").append(totalStars).toString());

			XGN.getSharedInstance().logEvent("Game Stats", "Death",
					Integer.valueOf(mGameData.numDeath).toString());
		}
		this.gameOver = gameOver;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	/**
	 * Fills the first free slot of the 30; if all are active, the overlay is dropped. By the call
	 * sites, textures 0 to 3 mark a super coin, a coin, a death and a checkpoint. Each overlay
	 * moves from offset (40, 40) to (70, 70) from the ball and grows from 30 to 60 over 40 frames.
	 */
	private void createOverlay(int textureID) {
		double defaultSize = 30.0;
		for (int Idx = 0; Idx < 30; Idx++) {
			LMB_Overlay lapp = mGameData.overlayList.get(Idx);
			if (!lapp.active) // If this has not been set
			{
				lapp.sprite.texture = textureID;
				lapp.sprite.alpha = 1.0;
				lapp.x0 = mBall.getPosX() + 40;
				lapp.x1 = mBall.getPosX() + 70;
				lapp.y0 = mBall.getPosY() + 40;
				lapp.y1 = mBall.getPosY() + 70;
				lapp.size0 = defaultSize;
				lapp.size1 = defaultSize * 2;
				lapp.totalTicks = 40;
				lapp.currentTicks = 0;
				lapp.active = true;
				break;
			}
		}

	}

	/**
	 * POPUP Window Handling Code
	 */
	public void menuClosed() {
		mGameData.gameIsPaused = false;
	}

	/**
	 * Skipped during the finish transition. Logs the world and stage, with exceptions from the
	 * level name only printed. It then resets the level data, star counter and clock, clears the
	 * timer-window effects and ends any fall.
	 */
	public void restart() {
		if (!mLevelData.bTransitionLevels) {

			// Log every stage restart.
			try {
				int world = stageNameMap.get(mLevelData.levelName
						.substring(0, 1));
				String stage = Integer.valueOf(
						Integer.parseInt(mLevelData.levelName.substring(1, 3)))
						.toString();

				XGN.getSharedInstance().logUserPath(
						"World " + world + " Stage " + stage);

			} catch (Exception e) {
				e.printStackTrace();
			}

			mLevelData.reInitLevelData(false);
			mGameData.initStarCounter();
			mGameData.reInitTimer();
			mGameData.timerWindowEffectPositive = 0;
			mGameData.timerWindowEffectNegative = 0;
			mBall.setFalling(false);

			// The star digits are refreshed on every restart, bonus level or not.
			updateStarWindow();
		}
	}

	/**
	 * Drops the roller loop to a near-silent volume without stopping it.
	 */
	public void stopSound() {
		mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER,
				(float) 0.1 * 1 / 1000);
	}

	/**
	 * Show pause fields
	 */
	@Override
	public void onClick(View v) {
		// Pausing takes effect at once: gameIsPaused is set directly, so the next update() does
		// nothing, and the roller is muted to 0.
		if (v.getId() == RDecoder.instance().decode("id", "pause_btn")) {

			final LMB_GameController sys = (LMB_GameController) mContext;
			final ViewGroup pauseScreen = (ViewGroup) sys
					.findViewById(RDecoder.instance().decode("id", "pause_screen"));
			final ImageButton pauseBtn = (ImageButton) sys
					.findViewById(RDecoder.instance().decode("id", "pause_btn"));

			pauseScreen.setVisibility(View.VISIBLE);
			pauseScreen.bringToFront();
			pauseScreen.setBackgroundColor(Color.TRANSPARENT);

			mGameData.gameIsPaused = true;

			mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER, 0);

			pauseBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Out of Time Handling
	 */

	private void timeOver() {
		// The pause flag is set at the end of this call, so update() stops on the next frame,
		// while the view changes wait for the UI thread. The menu shows the times-up title with
		// resume hidden.
		mSoundMgr.setVolume(LMB_SoundManager.SoundEffects.ROLLER,
				(float) 0.1 * 1 / 100);

		final LMB_GameController sys = (LMB_GameController) mContext;
		/* Views are updated on the UI thread */
		sys.mHandler.post(new Runnable() {
			@Override
			public void run() {
				final LMB_GameController sys = (LMB_GameController) mContext;

				final ViewGroup pauseScreen = (ViewGroup) sys
						.findViewById(RDecoder.instance().decode("id",
								"pause_screen"));
				final ImageButton pauseBtn = (ImageButton) sys
						.findViewById(RDecoder.instance().decode("id", "pause_btn"));
				final ImageButton resumeBtn = (ImageButton) sys
						.findViewById(RDecoder.instance().decode("id", "resume_button"));
				final ImageView paused_title = (ImageView) sys
						.findViewById(RDecoder.instance()
								.decode("id", "paused_title"));

				pauseScreen.setVisibility(View.VISIBLE);
				pauseScreen.bringToFront();
				pauseScreen.setBackgroundColor(Color.TRANSPARENT);
				resumeBtn.setVisibility(View.INVISIBLE);
				pauseBtn.setVisibility(View.GONE);
				paused_title.setBackgroundResource(RDecoder.instance().decode("drawable", "timesup"));
			}
		});

		mGameData.gameIsPaused = true;
	}
}
