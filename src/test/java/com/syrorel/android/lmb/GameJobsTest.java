/*
 * Plays stages of the app in Robolectric through AppHost. Each test starts the menu, enters a
 * stage, touches to play, then steps frames by hand through onDrawFrame while sending tilts and
 * touches. It reads the game's private mGameData and mLevelData by reflection and checks the ball,
 * timer, overlays, views and settings. Covered are the countdown, jumping, rolling, stars, falls
 * and respawns, checkpoints moving the ad, finishing a stage with its saved time and unlocks, and
 * the pause menu. Also covered are time running out and re-entering a stage interrupted by a
 * process restart.
 */
package com.syrorel.android.lmb;

import static com.syrorel.android.lmb.AppHost.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import com.syrorel.android.lmb.gameentities.LMB_Ball;
import com.syrorel.android.lmb.lite.R;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.android.opengl.LMB_GameController;
import com.syrorel.android.opengl.LMB_GameView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import structs.LMB_GameData;
import structs.LMB_LevelData;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

	@Before
	public void setUp() throws Exception {
		// Gives each test new LMB_Settings and XGN instances and media info for the sounds.
		reset();
	}

	@After
	public void tearDown() {
		// Entering a stage installs a RestartGameException as the JVM-wide default handler, as
		// interruptedStageIsEnteredAgainAtNextStart checks; it is cleared here so it does not
		// outlive the test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void playRollsJumpsCollectsDiesAndRespawns() throws Exception {
		ActivityController<LMB_ViewMgr> menu = startApp();
		ActivityController<LMB_GameController> c = enterStage(menu, "v01");
		LMB_GameController game = c.get();
		// Before the touch, v01 shows its help image on the loading screen.
		assertEquals(R.drawable.helpv01, resId(game.findViewById(R.id.nowloading).getBackground()));
		LMB_GameView view = touchToPlay(game);
		assertEquals(View.VISIBLE, game.findViewById(R.id.pause_btn).getVisibility());
		LMB_GameData data = field(view.updateManager, "mGameData");
		LMB_LevelData level = field(view.updateManager, "mLevelData");
		LMB_Ball ball = level.ball;

		// the timer counts down from leveltimes.xml
		assertEquals(6000, data.timer.levelTimer);
		frames(view, 50);
		// 50 frames of 0.02 s are one second, and 6000 drops to 5900, so the timer counts 100 a
		// second, that is 2 a frame.
		assertEquals(5900, data.timer.levelTimer);

		// press and release on the floor jumps
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Sent straight to the game view, whose touch listener is the update manager; down and up
		// arrive with no frame between them.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		frames(view, 3);
		assertTrue(ball.getPosZ() > 0);
		frames(view, 60);
		// 60 frames later the ball is back on the floor at exactly zero height.
		assertEquals(0.0, ball.getPosZ(), 1e-9);

		// tilting rolls the ball; a star adds half a second
		long before = data.timer.levelTimer;
		// Five readings at x -3 fill the game's average of tilts, and the ball rolls towards
		// larger x.
		tiltFor(-3f, 0f);
		frames(view, 10);
		// The ball starts at x 100, as the respawn check below confirms.
		assertTrue(ball.getPosX() > 110);
		while (ball.getPosX() < 260)
			frames(view, 1);
		assertEquals(0, level.numberOfStars);
		// before − 2 * 50 + 40 is before − 60 counts; the bound leaves room for the star's half
		// second (50 counts) against the frames spent rolling.
		assertTrue(data.timer.levelTimer > before - 2 * 50 + 40);

		// restart, then roll down into the hole: the ball falls, 10 s go, it comes back to the start
		tiltFor(0f, 0f);
		view.updateManager.restart();
		tiltFor(0f, 3f);
		while (!ball.isFalling())
			frames(view, 1);
		long atFall = data.timer.levelTimer;
		frames(view, 40);
		assertTrue(data.overlayList.get(0).active || data.overlayList.get(1).active);
		// The fall costs at least 1000 counts (10 s), while the 40 frames alone take only 80.
		assertTrue(data.timer.levelTimer <= atFall - 1000);
		while (ball.isFalling())
			frames(view, 1);
		// Back at the start, (100, 100), within one unit.
		assertEquals(100, ball.getPosX(), 1);
		assertEquals(100, ball.getPosY(), 1);
		assertEquals(1, data.numDeath);
	}

	@Test
	public void rollingDownPassesCheckpointMovesAdAndRespawnsThere() throws Exception {
		ActivityController<LMB_GameController> c = enterStage(startApp(), "v01");
		LMB_GameController game = c.get();
		LMB_GameView view = touchToPlay(game);
		LMB_LevelData level = field(view.updateManager, "mLevelData");
		View adTop = game.findViewById(R.id.in_game_ad_top), adBottom = game.findViewById(R.id.in_game_ad_bottom);
		// One frame so the ad views get their first visibility.
		frames(view, 1);
		assertEquals(View.VISIBLE, adBottom.getVisibility());
		assertEquals(View.GONE, adTop.getVisibility());

		// Rolls towards larger x and larger y, past the checkpoint on the way to the hole.
		tiltFor(-3f, 3f);
		while (level.ball.getPosY() < 340)
			frames(view, 1);
		assertTrue(level.checkPoints[0].reached);
		assertEquals(View.VISIBLE, adTop.getVisibility());
		assertEquals(View.GONE, adBottom.getVisibility());

		while (!level.ball.isFalling())
			frames(view, 1);
		// Levelled before the respawn so the ball stays where it reappears.
		tiltFor(0f, 0f);
		while (level.ball.isFalling())
			frames(view, 1);
		// The ball comes back at the checkpoint (230, 230), not at the start.
		assertEquals(230, level.ball.getPosX(), 1);
		assertEquals(230, level.ball.getPosY(), 1);
	}

	private static void rollToGoal(LMB_GameView view) {
		tiltFor(-3f, 0f);
		// At most 600 frames (12 s of game time), stopping as soon as the game is over.
		for (int i = 0; i < 600 && !view.isGameOver(); i++)
			frames(view, 1);
	}

	@Test
	public void finishingStageFiveSavesTimeUnlocksAndReturnsToMenu() throws Exception {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Stored before the app starts so stage 5 can be selected.
		app.getSharedPreferences(LMB_Settings.PREFS_NAME, 0).edit().putBoolean("World0Stage5locked", false).commit();
		ActivityController<LMB_ViewMgr> menu = startApp();
		LMB_ViewMgr mgr = menu.get();
		press(mgr.findViewById(R.id.startbtn), true);
		mgr.findViewById(R.id.stage5).performClick();
		mgr.findViewById(R.id.stage5).performClick();
		// null, because the two clicks on stage 5 have already started the stage.
		ActivityController<LMB_GameController> c = enterStage(menu, null);
		LMB_GameView view = touchToPlay(c.get());
		assertEquals("v05", LMB_Settings.getInstance().getRestartStage());
		LMB_GameData data = field(view.updateManager, "mGameData");
		rollToGoal(view);
		// The extra frame is when onDrawFrame sees the game over, resets the restart stage,
		// unloads the data and finishes the activity.
		frames(view, 1);
		assertTrue(c.get().isFinishing());
		assertTrue(data.unloaded);
		assertEquals(R.drawable.ach_gold, data.achievement.texture);
		assertEquals("NONE", LMB_Settings.getInstance().getRestartStage());
		assertTrue(LMB_Settings.getInstance().getBestTime("v05") > 4000);
		assertFalse(LMB_Settings.getInstance().isStageLocked(0, 6));
		assertFalse(LMB_Settings.getInstance().isWorldLocked(1));

		menu.resume();
		LMB_MainMenuController mainMenu = (LMB_MainMenuController) mgr.mViewControllerMap.get(R.layout.main_menu_screen);
		android.widget.RelativeLayout.LayoutParams glow = (android.widget.RelativeLayout.LayoutParams) mainMenu.mGlowEffect.getLayoutParams();
		// The menu's glow now sits on stage 6, the next stage.
		assertEquals(R.id.stage6, glow.getRules()[android.widget.RelativeLayout.ALIGN_TOP]);
		View unlocked = mgr.findViewById(R.id.unlock_world_view);
		assertEquals(View.VISIBLE, unlocked.getVisibility());
		// Finishing stage 5 of world 0 unlocks world 1, announced with the world 2 image.
		assertEquals(R.drawable.unlock_world_2, resId(unlocked.getBackground()));
	}

	@Test
	public void finishingLastLiteStageLeadsToPromo() throws Exception {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences(LMB_Settings.PREFS_NAME, 0).edit().putBoolean("World1locked", false)
			.putBoolean("World1Stage10locked", false).putInt("NumStageUnlocked", 19).commit();
		ActivityController<LMB_ViewMgr> menu = startApp();
		ActivityController<LMB_GameController> c = enterStage(menu, "i10");
		// Unlike v01, this stage shows the plain loading background.
		assertEquals(R.drawable.loading_bckgrnd, resId(c.get().findViewById(R.id.nowloading).getBackground()));
		LMB_GameView view = touchToPlay(c.get());
		rollToGoal(view);
		frames(view, 1);
		assertTrue(c.get().isFinishing());
		menu.resume();
		assertNotNull(menu.get().findViewById(R.id.promo_layout));
	}

	@Test
	public void pauseMenuResumesRestartsAndQuits() throws Exception {
		ActivityController<LMB_GameController> c = enterStage(startApp(), "v01");
		LMB_GameController game = c.get();
		LMB_GameView view = touchToPlay(game);
		LMB_GameData data = field(view.updateManager, "mGameData");
		LMB_LevelData level = field(view.updateManager, "mLevelData");
		View pauseScreen = game.findViewById(R.id.pause_screen);
		tiltFor(-3f, 0f);
		while (level.ball.getPosX() < 300)
			frames(view, 1);
		assertEquals(0, level.numberOfStars);

		game.findViewById(R.id.pause_btn).performClick();
		// Lets the main looper run the work the click posted.
		idle(20);
		assertEquals(View.VISIBLE, pauseScreen.getVisibility());
		double x = level.ball.getPosX();
		long time = data.timer.levelTimer;
		frames(view, 20);
		assertEquals(x, level.ball.getPosX(), 1e-9);
		// While paused, 20 frames move neither the ball nor the timer.
		assertEquals(time, data.timer.levelTimer);

		press(game.findViewById(R.id.resume_button), true);
		assertEquals(View.GONE, pauseScreen.getVisibility());
		frames(view, 5);
		// The tilt is still held, so the ball rolls on once resumed.
		assertTrue(level.ball.getPosX() > x);

		game.findViewById(R.id.pause_btn).performClick();
		idle(20);
		press(game.findViewById(R.id.restart_button), true);
		assertEquals(100, level.ball.getPosX(), 1e-9);
		assertEquals(1, level.numberOfStars);
		assertTrue(level.coins.sprites.get(0).visible);
		// Restart puts back the ball, the star, the coin and the full 6000 counts.
		assertEquals(6000, data.timer.levelTimer);

		game.findViewById(R.id.pause_btn).performClick();
		idle(20);
		press(game.findViewById(R.id.quit_button), true);
		// One frame lets onDrawFrame see the quit and finish the activity.
		frames(view, 1);
		assertTrue(game.isFinishing());
		assertEquals(-1, LMB_Settings.getInstance().getBestTime("v01"));
		assertFalse(LMB_Settings.getInstance().isStageLocked(0, 1));
		// Quitting records no best time and unlocks nothing further.
		assertTrue(LMB_Settings.getInstance().isStageLocked(0, 2));
		assertEquals("NONE", LMB_Settings.getInstance().getRestartStage());
	}

	@Test
	public void timeRunningOutShowsTimesUpWithoutResume() throws Exception {
		ActivityController<LMB_GameController> c = enterStage(startApp(), "v01");
		LMB_GameController game = c.get();
		LMB_GameView view = touchToPlay(game);
		LMB_GameData data = field(view.updateManager, "mGameData");
		// 6000 counts at 2 a frame run out after 3000 frames; one more frame makes sure the game
		// has reacted.
		frames(view, 3001);
		assertEquals(0, data.timer.levelTimer);
		assertTrue(data.gameIsPaused);
		assertEquals(View.VISIBLE, game.findViewById(R.id.pause_screen).getVisibility());
		// Time's up hides the resume button with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, game.findViewById(R.id.resume_button).getVisibility());
		assertEquals(R.drawable.timesup, resId(game.findViewById(R.id.paused_title).getBackground()));
	}

	@Test
	public void interruptedStageIsEnteredAgainAtNextStart() throws Exception {
		ActivityController<LMB_GameController> c = enterStage(startApp(), "v01");
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof RestartGameException);
		touchToPlay(c.get());
		assertEquals("v01", LMB_Settings.getInstance().getRestartStage());

		// the process dies; at the next start LMB_ViewMgr goes straight into the stage
		reset();
		LMB_ViewMgr mgr = startApp().get();
		// LMB_ViewMgr starts the stage right away, naming it in the intent's data path.
		assertEquals("/v01", org.robolectric.Shadows.shadowOf(mgr).getNextStartedActivity().getData().getPath());
		assertEquals("NONE", LMB_Settings.getInstance().getRestartStage());
	}
}
