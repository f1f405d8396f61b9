/*
 * Robolectric tests drive the lite app's menus through LMB_ViewMgr, which is started from the
 * intent the lite launcher activity starts next. Each test presses or clicks views, then checks
 * which layout root is attached to the window, which drawables show, what activity the manager
 * asks to start, and what LMB_Settings and its shared preferences hold. Settings written early in
 * a test are read by later steps, so the order of calls inside a test matters. setUp runs
 * AppHost's reset before every test, and the input and launch helpers come from AppHost.
 */
package com.syrorel.android.lmb;

import static com.syrorel.android.lmb.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrorel.android.lmb.lite.LMB_MainActivityLite;
import com.syrorel.android.lmb.lite.R;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.android.opengl.LMB_GameController;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Both checks must hold: the id must resolve through the manager and the view must be attached
	 * to the window. The null test comes first, so an absent root gives false rather than a
	 * NullPointerException.
	 */
	private static boolean showing(LMB_ViewMgr mgr, int rootId) {
		return mgr.findViewById(rootId) != null && mgr.findViewById(rootId).isAttachedToWindow();
	}

	@Test
	public void startShowsLogoForThreeSecondsThenHome() {
		// The launcher activity is fully set up, and the intent it starts next is reused to build
		// LMB_ViewMgr, so the manager receives whatever that intent carries.
		Intent next = shadowOf(Robolectric.buildActivity(LMB_MainActivityLite.class).setup().get()).getNextStartedActivity();
		ActivityController<LMB_ViewMgr> c = Robolectric.buildActivity(LMB_ViewMgr.class, next).create().start().resume();
		LMB_ViewMgr mgr = c.get();
		long start = SystemClock.uptimeMillis();
		assertEquals(View.VISIBLE, mgr.findViewById(R.id.xmglogo).getVisibility());
		// Making the activity visible is the step after which at least 3000 ms of uptime must have
		// passed and the logo, both clouds and the home root must have switched state.
		c.visible();
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		assertEquals(View.GONE, mgr.findViewById(R.id.xmglogo).getVisibility());
		assertEquals(View.GONE, mgr.findViewById(R.id.leftcloud).getVisibility());
		assertEquals(View.GONE, mgr.findViewById(R.id.rightcloud).getVisibility());
		assertTrue(showing(mgr, R.id.homescreen_layout));
	}

	@Test
	public void homeButtonsOpenMenuAndSettings() {
		LMB_ViewMgr mgr = startApp().get();
		// press with false must leave home showing, while press with true opens the main menu, so
		// only the second form is expected to act as a tap.
		press(mgr.findViewById(R.id.startbtn), false);
		assertTrue(showing(mgr, R.id.homescreen_layout));
		press(mgr.findViewById(R.id.startbtn), true);
		assertTrue(showing(mgr, R.id.mainmenu_layout));
		mgr.findViewById(R.id.backbtn_mainmenu).performClick();
		assertTrue(showing(mgr, R.id.homescreen_layout));
		// After back from the main menu, xmg_button stays gone;
		// promoShowsOnReturnOnceLiteIsCompleted is where it becomes visible.
		assertEquals(View.GONE, mgr.findViewById(R.id.xmg_button).getVisibility());
		press(mgr.findViewById(R.id.settingsbutton), true);
		assertTrue(showing(mgr, R.id.settings_layout));
	}

	@Test
	public void homeArtAlreadyOfItsSizeIsNotRecycled() {
		// the placeholders: backgrounds 48x32, clouds 32x32 and 36x32; a 48x32 screen takes the
		// backgrounds unscaled, a 40x32 one the clouds
		for (String screen : new String[] { "w48dp-h32dp", "w40dp-h32dp" }) {
			// The qualifiers are set before the app starts, so resources resolve for that screen
			// size on each pass.
			RuntimeEnvironment.setQualifiers(screen);
			LMB_ViewMgr mgr = startApp().get();
			View start = mgr.findViewById(R.id.startbtn);
			// Only a down event is sent to the root view, with no up, and the three home images
			// must still hold bitmaps that are not recycled afterwards.
			start.getRootView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, start, true));
			for (int id : new int[] { R.id.intropage, R.id.leftcloud, R.id.rightcloud })
				assertFalse(screen, ((BitmapDrawable) ((ImageView) mgr.findViewById(id)).getDrawable()).getBitmap().isRecycled());
		}
	}

	@Test
	public void mainMenuShowsLocksSelectsAndStartsStages() {
		LMB_ViewMgr mgr = startApp().get();
		// Stages 2 and 6 of world 0 and stage 6 of world 1 are unlocked before load() rebuilds the
		// menu controller from the new settings, so stage 2 and stage 6 get numbered icons while
		// stage 3 stays locked.
		LMB_Settings.getInstance().setStageUnlocked(0, 2);
		LMB_Settings.getInstance().setStageUnlocked(0, 6);
		LMB_Settings.getInstance().setStageUnlocked(1, 6);
		// 4512 is shown below as 00:45.12, so times are stored in hundredths of a second; per
		// RulesTest it is above the 4000 that gives a gold menu trophy.
		LMB_Settings.getInstance().saveBestTime("v02", 4512);
		mgr.mViewControllerMap.get(R.layout.main_menu_screen).load();
		press(mgr.findViewById(R.id.startbtn), true);
		// the first world's background shows before any world tab is tapped
		assertEquals(R.drawable.ls1, resId(mgr.findViewById(R.id.background_mainmenu).getBackground()));

		ImageButton stage1 = (ImageButton) mgr.findViewById(R.id.stage1);
		ImageButton stage2 = (ImageButton) mgr.findViewById(R.id.stage2);
		ImageButton stage3 = (ImageButton) mgr.findViewById(R.id.stage3);
		assertEquals(R.drawable.icon02txt, resId(stage2.getDrawable()));
		assertEquals(R.drawable.lslocked, resId(stage3.getDrawable()));
		assertEquals(R.drawable.icon06txt, resId(((ImageButton) mgr.findViewById(R.id.stage6)).getDrawable()));
		// world tabs: the first two open, the rest locked in lite
		ArrayList<Integer> tabs = new ArrayList<Integer>();
		// World tabs are told apart from the root's other children as ImageButtons with no id: six
		// must exist, and exactly two may show an image other than lslocked.
		ViewGroup menu = (ViewGroup) mgr.findViewById(R.id.mainmenu_layout);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i) instanceof ImageButton && menu.getChildAt(i).getId() == View.NO_ID)
				tabs.add(resId(((ImageButton) menu.getChildAt(i)).getDrawable()));
		assertEquals(6, tabs.size());
		assertEquals(2, tabs.size() - java.util.Collections.frequency(tabs, R.drawable.lslocked));

		// a locked stage does nothing
		stage3.performClick();
		// No started intent means the click on the locked stage launched nothing.
		assertNull(shadowOf(mgr).getNextStartedActivity());

		// selecting stage 2 moves the highlight and shows its best time and trophy
		stage2.performClick();
		LMB_MainMenuController mainMenu = (LMB_MainMenuController) mgr.mViewControllerMap.get(R.layout.main_menu_screen);
		// The highlight is placed by RelativeLayout rules, so selecting stage 2 must leave the
		// glow view's ALIGN_TOP rule pointing at stage2.
		RelativeLayout.LayoutParams glow = (RelativeLayout.LayoutParams) mainMenu.mGlowEffect.getLayoutParams();
		assertEquals(R.id.stage2, glow.getRules()[RelativeLayout.ALIGN_TOP]);
		assertEquals("00:45.12", ((TextView) mgr.findViewById(R.id.best_time)).getText().toString());
		assertEquals(R.drawable.trophygold, resId(mgr.findViewById(R.id.best_time_trophy).getBackground()));
		assertNull(shadowOf(mgr).getNextStartedActivity());

		// tapping the selected stage starts it
		stage2.performClick();
		// A second click on the stage already selected starts LMB_GameController, with the stage
		// name as the path of the intent data.
		Intent game = shadowOf(mgr).getNextStartedActivity();
		assertEquals(LMB_GameController.class.getName(), game.getComponent().getClassName());
		assertEquals("/v02", game.getData().getPath());

		// tapped at their centres, stages 6 and 1 are selected, not the preview;
		// the preview starts the selected stage too, stage 1 has no best time
		press(mgr.findViewById(R.id.stage6), true);
		assertNull(shadowOf(mgr).getNextStartedActivity());
		press(stage1, true);
		assertEquals("", ((TextView) mgr.findViewById(R.id.best_time)).getText().toString());
		mgr.findViewById(R.id.preview_btn).performClick();
		assertEquals("/v01", shadowOf(mgr).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void settingsFollowAccelerometerAndSaveOnDone() throws Exception {
		ActivityController<LMB_ViewMgr> c = startApp();
		LMB_ViewMgr mgr = c.get();
		press(mgr.findViewById(R.id.settingsbutton), true);
		ViewGroup settings = (ViewGroup) mgr.findViewById(R.id.settings_layout);
		ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();
		for (int i = 0; i < settings.getChildCount(); i++) {
			View v = settings.getChildAt(i);
			if (v instanceof CheckBox)
				boxes.add((CheckBox) v);
		}
		// Checkboxes are taken in child order, first expert mode and then sound. Sound starts
		// checked, with a media player already made.
		CheckBox expert = boxes.get(0), sound = boxes.get(1);
		assertTrue(sound.isChecked());
		assertNotNull(mgr.mMediaPlayer);

		// With no calibration, a tilt of (2, 3, 9) moves the bubble off centre by the Y reading: 3
		// * 149 / 9.5 ≈ 47.05. On a 320-wide screen that is (int)(145 - 47.05) = 97.
		tilt(2f, 3f, 9f);
		int centre = mgr.mScreenWidth / 2 - 15;
		int left = ((RelativeLayout.LayoutParams) findBubble(settings).getLayoutParams()).leftMargin;
		assertEquals((int) (centre - 3 * (299 / 2) / 9.5), left);

		// Calibrate stores the current reading (2, 3) as the zero point, so the same tilt then
		// centres the bubble. Default clears it, and calibrate is pressed again, which is why
		// calibrationX is 2 when saved.
		mgr.findViewById(R.id.calibrate).performClick();
		assertEquals(2.0, LMB_Settings.getInstance().getCalibrationX(), 1e-6);
		assertEquals(3.0, LMB_Settings.getInstance().getCalibrationY(), 1e-6);
		tilt(2f, 3f, 9f);
		assertEquals(centre, ((RelativeLayout.LayoutParams) findBubble(settings).getLayoutParams()).leftMargin);
		mgr.findViewById(R.id.defaultbtn).performClick();
		assertEquals(0.0, LMB_Settings.getInstance().getCalibrationX(), 1e-6);
		mgr.findViewById(R.id.calibrate).performClick();

		// Unchecking sound must drop the player to null, and checking it again must make one that
		// plays. Sound ends unchecked, with expert mode on, before Done.
		sound.setChecked(false);
		assertNull(mgr.mMediaPlayer);
		sound.setChecked(true);
		assertTrue(mgr.mMediaPlayer.isPlaying());
		sound.setChecked(false);
		expert.setChecked(true);
		mgr.findViewById(R.id.Done).performClick();
		assertTrue(showing(mgr, R.id.homescreen_layout));

		// Done both returns home and writes the settings into the preferences named by PREFS_NAME.
		SharedPreferences prefs = mgr.getSharedPreferences(LMB_Settings.PREFS_NAME, 0);
		assertFalse(prefs.getBoolean("sound", true));
		assertTrue(prefs.getBoolean("expertMode", false));
		assertEquals(2f, prefs.getFloat("calibrationX", 0), 1e-6);

		// the next start reads them back
		c.pause().stop().destroy();
		reset();
		LMB_ViewMgr again = startApp().get();
		assertFalse(LMB_Settings.getInstance().isSound());
		assertTrue(LMB_Settings.getInstance().isExpertMode());
		assertEquals(3.0, LMB_Settings.getInstance().getCalibrationY(), 1e-6);
		assertNull(again.mMediaPlayer);
	}

	/**
	 * Returns the first ImageView child whose drawable resolves to R.drawable.bubble, or null if
	 * there is none.
	 */
	private static ImageView findBubble(ViewGroup settings) {
		for (int i = 0; i < settings.getChildCount(); i++) {
			View v = settings.getChildAt(i);
			if (v instanceof ImageView && resId(((ImageView) v).getDrawable()) == R.drawable.bubble)
				return (ImageView) v;
		}
		return null;
	}

	@Test
	public void promoShowsOnReturnOnceLiteIsCompleted() {
		ActivityController<LMB_ViewMgr> c = startApp();
		LMB_ViewMgr mgr = c.get();
		// Writing NumStageUnlocked 19 and LastStageCompleted true straight into the preferences
		// sets up a finished lite run without playing the stages.
		mgr.getSharedPreferences(LMB_Settings.PREFS_NAME, 0).edit()
			.putInt("NumStageUnlocked", 19).putBoolean("LastStageCompleted", true).commit();
		press(mgr.findViewById(R.id.startbtn), true);
		mgr.findViewById(R.id.stage1).performClick();
		assertNotNull(shadowOf(mgr).getNextStartedActivity());
		// Pausing and resuming after a stage was launched must bring up the promo. Tapping its
		// background returns home with xmg_button now visible, and that button reopens the promo.
		c.pause().resume();
		assertTrue(showing(mgr, R.id.promo_layout));
		mgr.findViewById(R.id.promo_background).performClick();
		assertTrue(showing(mgr, R.id.homescreen_layout));
		assertEquals(View.VISIBLE, mgr.findViewById(R.id.xmg_button).getVisibility());
		mgr.findViewById(R.id.xmg_button).performClick();
		assertTrue(showing(mgr, R.id.promo_layout));
	}
}
