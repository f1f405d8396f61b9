/*
 * Robolectric tests check the game's rules in lite mode: stage files loaded into LMB_LevelData,
 * how LMB_PhysicsManager treats map cell values, LMB_Settings' unlocking, best times, trophies and
 * promo flag, and LMB_LevelTimeParser's lookups. setUp resets the app, turns on LITE_VERSION and
 * gives the settings singleton the application as owner. Level tests enter a stage through the
 * full app and read private state from the game view's update manager. Physics tests build their
 * own 200x200 maps through physics() and call updatePhysics directly, with no view.
 */
package com.syrorel.android.lmb;

import static com.syrorel.android.lmb.AppHost.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.syrorel.android.lmb.condcompilation.LMB_CompileTimeCondition;
import com.syrorel.android.lmb.lite.R;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.android.lmb.utils.LMB_Settings.TrophyType;
import com.syrorel.android.lmb.xml.LMB_LevelTimeParser;
import com.syrorel.android.opengl.LMB_GameController;
import com.syrorel.android.opengl.LMB_GameView;

import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import structs.LMB_GameData;
import structs.LMB_LevelData;
import structs.LMB_Vector;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Context app;
	private LMB_Settings settings;

	@Before
	public void setUp() throws Exception {
		reset();
		// LITE_VERSION is a static switch, so it is set before each test; the lock limits checked
		// below are the lite ones.
		LMB_CompileTimeCondition.LITE_VERSION = true;
		app = RuntimeEnvironment.getApplication();
		settings = LMB_Settings.getInstance();
		settings.setOwner(app);
	}

	@After
	public void tearDown() {
		// Clears the default uncaught-exception handler, so one installed during a test does not
		// carry into the next.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	private static LMB_LevelData loaded(String stage) throws Exception {
		// Starts the app, enters the named stage and reads mLevelData from the update manager
		// through AppHost's field helper.
		LMB_GameView view = enterStage(startApp(), stage).get().glSurface;
		return field(view.updateManager, "mLevelData");
	}

	@Test
	public void levelLoaderReadsObjectsStarsCheckpointsAndMap() throws Exception {
		LMB_LevelData level = loaded("v01");
		// Map cells are read as mBLevelArray.get(row)[column]. Of the 20 checkpoint slots, only
		// the first exists, at y 230.
		assertEquals(480, level.levelWidth);
		assertEquals(100, level.startX);
		assertEquals(400, level.goal.position.x, 0);
		assertEquals(100, level.goal.position.y, 0);
		assertFalse(level.bonusLevel);
		assertEquals(1, level.bumpers.nSprites);
		assertEquals(430, level.bumpers.sprites.get(0).position.x, 0);
		assertEquals(1, level.bumpers.sprites.get(0).strength);
		assertEquals(1, level.coins.nSprites);
		// Each coin animation must hold the same sprite object as the coin list, not an equal
		// copy.
		assertSame(level.coins.sprites.get(0), level.coins.animations.get(0).sprite);
		assertEquals(250, level.coins.animations.get(0).sprite.position.x, 0);
		assertEquals(1, level.numberOfStars);
		assertEquals(20, level.nCheckPoints);
		assertTrue(level.checkPoints[0].exists);
		assertEquals(230, level.checkPoints[0].y, 0);
		assertFalse(level.checkPoints[1].exists);
		assertEquals(3, level.mBLevelArray.get(0)[0]);
		assertEquals(1, level.mBLevelArray.get(100)[100]);
		assertEquals(0, level.mBLevelArray.get(240)[100]);
		assertEquals(10, level.mBLevelArray.get(230)[230]);
	}

	@Test
	public void stageWithoutGoalIsBonusStage() throws Exception {
		// A stage with no goal is marked bonus, with goal x at -10, the bonwin loading image and a
		// star counter digit of 1.
		LMB_GameController game = enterStage(startApp(), "v10").get();
		LMB_LevelData level = field(game.glSurface.updateManager, "mLevelData");
		LMB_GameData data = field(game.glSurface.updateManager, "mGameData");
		assertTrue(level.bonusLevel);
		assertEquals(-10, level.goal.position.x, 0);
		assertEquals(R.drawable.bonwin, resId(game.findViewById(R.id.nowloading).getBackground()));
		assertEquals(1, data.starsCounterDigits.sprites.get(2).strength);

		// taking every star clears it
		LMB_GameView view = touchToPlay(game);
		// Tilting one way for at most 600 frames must collect the star, bringing the digit to 0,
		// end the game and save a positive best time for v10.
		tiltFor(-3f, 0f);
		for (int i = 0; i < 600 && !view.isGameOver(); i++)
			frames(view, 1);
		assertEquals(0, data.starsCounterDigits.sprites.get(2).strength);
		assertTrue(view.isGameOver());
		assertTrue(settings.getBestTime("v10") > 0);
	}

	/** A stage of the given map for the physics, the ball at (x, y, z) moving at vx. */
	private LMB_PhysicsManager physics(LMB_LevelData level, LMB_GameData data, IntBinaryOperator map,
			double x, double y, double z, double vx) {
		// Sound is switched off before the sound manager is built. map is called as map(column,
		// row) and rows are appended in order, so get(y)[x] holds map(x, y); values above 127 wrap
		// when cast to byte.
		settings.setSound(false);
		level.levelWidth = 200;
		level.levelHeight = 200;
		for (int j = 0; j < 200; j++) {
			byte[] row = new byte[200];
			for (int i = 0; i < 200; i++)
				row[i] = (byte) map.applyAsInt(i, j);
			level.mBLevelArray.add(row);
		}
		level.ball.setPosition(new LMB_Vector(x, y, z));
		level.ball.setVelocity(new LMB_Vector(vx, 0, 0));
		return new LMB_PhysicsManager(data, level, new LMB_SoundManager(app));
	}

	private static void run(LMB_PhysicsManager physics, int n) {
		for (int i = 0; i < n; i++)
			physics.updatePhysics();
	}

	@Test
	public void ballRestsOnFloorAndBarrierAndFallsOverHole() {
		LMB_LevelData level = new LMB_LevelData();
		LMB_GameData data = new LMB_GameData();
		// On an all-1 map the ball stays at z 0, and after 50 steps the floor counter reads 32. On
		// an all-2 map it rests at z 1.0, with the barrier counter at 32.
		run(physics(level, data, (i, j) -> 1, 100, 100, 0, 0), 50);
		assertEquals(0.0, level.ball.getPosZ(), 0);
		assertEquals(32, data.myFloor.count);

		level = new LMB_LevelData();
		data = new LMB_GameData();
		run(physics(level, data, (i, j) -> 2, 100, 100, 1.0, 0), 50);
		assertEquals(1.0, level.ball.getPosZ(), 0);
		assertEquals(32, data.myBarrier.count);

		level = new LMB_LevelData();
		data = new LMB_GameData();
		// Cell 0 holds no floor: within 20 steps z drops below 0 and fewer than 4 floor pieces are
		// counted.
		run(physics(level, data, (i, j) -> 0, 100, 100, 0, 0), 20);
		assertTrue(level.ball.getPosZ() < 0);
		assertTrue(data.myFloor.count < 4);

		// on top of a wall, with its rim over the wall's edge, it rolls off
		level = new LMB_LevelData();
		data = new LMB_GameData();
		// Barrier cells lie left of x 100 and floor to the right. A ball at x 91 on the barrier
		// must end past x 100 and below z 1.0.
		run(physics(level, data, (i, j) -> i < 100 ? 2 : 1, 91, 100, 1.0, 0), 30);
		assertTrue(level.ball.getPosX() > 100);
		assertTrue(level.ball.getPosZ() < 1.0);
	}

	@Test
	public void barrierAndWallTurnTheBallBack() {
		for (int block : new int[] { 2, 3 }) {
			LMB_LevelData level = new LMB_LevelData();
			LMB_GameData data = new LMB_GameData();
			// Barrier (2) and wall (3) both start at column 120. A ball sent from x 90 at vx 300
			// must never reach x 120 in 100 steps and must end moving left.
			LMB_PhysicsManager physics = physics(level, data, (i, j) -> i >= 120 ? block : 1, 90, 100, 0, 300);
			double furthest = 0;
			for (int n = 0; n < 100; n++) {
				physics.updatePhysics();
				furthest = Math.max(furthest, level.ball.getPosX());
			}
			assertTrue("block " + block, level.ball.getVelX() < 0);
			assertTrue("block " + block, furthest < 120);

			// a ball that has run into it is pushed clear of it at once
			level = new LMB_LevelData();
			data = new LMB_GameData();
			// Starting at x 110 moving at 100, one step must leave the ball's right edge (x plus
			// half its initial size) below 119.5.
			run(physics(level, data, (i, j) -> i >= 120 ? block : 1, 110, 100, 0, 100), 1);
			assertTrue("block " + block, level.ball.getPosX() + level.ball.getInitBallSize()/2 < 119.5);
		}
	}

	@Test
	public void floorsSlowTheBallByTheirFriction() {
		// Indexed by floor value, so only slots 1, 4 and 7 are used. From vx 200, after 20 steps,
		// the order 4 > 1 > 7 > 0 means floor 4 slows least and floor 7 most, without stopping the
		// ball.
		double[] speed = new double[8];
		for (int floor : new int[] { 1, 4, 7 }) {
			LMB_LevelData level = new LMB_LevelData();
			LMB_GameData data = new LMB_GameData();
			run(physics(level, data, (i, j) -> floor, 20, 100, 0, 200), 20);
			speed[floor] = level.ball.getVelX();
		}
		assertTrue(speed[4] > speed[1]);
		assertTrue(speed[1] > speed[7]);
		assertTrue(speed[7] > 0);
	}

	@Test
	public void stagesAndWorldsUnlockAsLiteAllows() {
		// Unlocking stage 2 leaves getWorldUnlocked at -1. Unlocking stage 6 opens world 1 and its
		// stage 1, returns 1 and counts 3 unlocked stages.
		assertFalse(settings.isStageLocked(0, 1));
		assertTrue(settings.isStageLocked(0, 2));
		assertTrue(settings.isWorldLocked(1));
		settings.setStageUnlocked(0, 2);
		assertFalse(settings.isStageLocked(0, 2));
		assertEquals(-1, settings.getWorldUnlocked());

		settings.setStageUnlocked(0, 6);
		assertFalse(settings.isWorldLocked(1));
		assertFalse(settings.isStageLocked(1, 1));
		assertEquals(1, settings.getWorldUnlocked());
		assertEquals(3, settings.getNumStageUnlocked());

		settings.setStageUnlocked(1, 6);
		// After world 1's stage 6, world 2 stays locked, and unlocking a stage inside it has no
		// effect.
		assertTrue(settings.isWorldLocked(2));
		settings.setStageUnlocked(2, 2);
		assertTrue(settings.isStageLocked(2, 2));
	}

	@Test
	public void bestTimeKeepsTheBetterAndGivesTrophies() {
		// -1 means no time is saved. Of 3000 and 1500 the larger is kept, so higher is better.
		// 3000 gives silver in the menu but bronze in game, 4000 gives gold in both, and 1999
		// gives bronze in the menu.
		assertEquals(-1, settings.getBestTime("v01"));
		settings.saveBestTime("v01", 3000);
		settings.saveBestTime("v01", 1500);
		assertEquals(3000, settings.getBestTime("v01"));
		assertEquals(TrophyType.SILVER, settings.getTrophyTypeMenu("v01"));
		assertEquals(TrophyType.BRONZE, settings.getTrophyTypeInGame("v01"));
		settings.saveBestTime("v01", 4000);
		assertEquals(TrophyType.GOLD, settings.getTrophyTypeMenu("v01"));
		assertEquals(TrophyType.GOLD, settings.getTrophyTypeInGame("v01"));
		settings.saveBestTime("v02", 1999);
		assertEquals(TrophyType.BRONZE, settings.getTrophyTypeMenu("v02"));
	}

	@Test
	public void promoShowsOnceAfterTheLastLiteStage() {
		// With 19 stages unlocked, lastStageFinish(0) leaves the promo off and lastStageFinish(1)
		// turns it on. shouldShowPromo is then true once, false on the next call, and
		// isGameCompleted is true.
		app.getSharedPreferences(LMB_Settings.PREFS_NAME, 0).edit().putInt("NumStageUnlocked", 19).commit();
		assertFalse(settings.shouldShowPromo());
		settings.lastStageFinish(0);
		assertFalse(settings.shouldShowPromo());
		settings.lastStageFinish(1);
		assertTrue(settings.shouldShowPromo());
		assertTrue(settings.isGameCompleted());
		assertFalse(settings.shouldShowPromo());
	}

	@Test
	public void levelTimeParserFindsTimesAndThresholds() throws Exception {
		// Stage i07 has duration "60" and v03 the thresholds "20" and "40"; c01 has no duration,
		// so null is returned.
		LMB_LevelTimeParser parser = new LMB_LevelTimeParser(app);
		assertEquals("60", parser.getLevelDuration("i07"));
		assertArrayEquals(new String[] { "20", "40" }, parser.getLevelTimes("v03"));
		assertNull(parser.getLevelDuration("c01"));
	}
}
