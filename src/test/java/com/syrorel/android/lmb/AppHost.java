package com.syrorel.android.lmb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syrorel.android.lmb.lite.LMB_MainActivityLite;
import com.syrorel.android.lmb.lite.R;
import com.syrorel.android.lmb.utils.LMB_Settings;
import com.syrorel.android.opengl.LMB_GameController;
import com.syrorel.android.opengl.LMB_GameView;
import com.syrorel.xgn.XGN;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part in the tests: starts what the app asks for, gives the
 * placeholder sounds media info, touches views and advances the clock.
 */
public class AppHost {

	/** The app's singletons outlive a test in Robolectric's sandbox: start each test afresh. */
	public static void reset() throws Exception {
		// A fresh LMB_Settings, and no XGN instance, as at a first start.
		setStatic(LMB_Settings.class, "mInstance", new LMB_Settings());
		setStatic(XGN.class, "sharedInstance", null);
		// The placeholder sounds carry no media info. Every source gets 1000 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts LMB_MainActivityLite, then the LMB_ViewMgr it asks for. */
	public static ActivityController<LMB_ViewMgr> startApp() {
		// The launcher only forwards. Its started intent builds LMB_ViewMgr, so the intent's data
		// carries over.
		Activity launcher = Robolectric.buildActivity(LMB_MainActivityLite.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(LMB_ViewMgr.class, next).setup();
	}

	/** Hands an accelerometer reading to the listeners, as the device would. */
	public static void tilt(float x, float y, float z) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The sandbox may have no accelerometer. One is added on the first call and reused after.
		if (sensor == null) {
			sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			shadowOf(sm).addSensor(sensor);
		}
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).setTimestamp(SystemClock.uptimeMillis()).build());
	}

	/**
	 * Starts the stage as the main menu does (unless the menu already did, stage null),
	 * then the LMB_GameController it asks for, and waits until its loading thread
	 * shows "touch to play".
	 */
	public static ActivityController<LMB_GameController> enterStage(ActivityController<LMB_ViewMgr> menu, String stage) throws Exception {
		if (stage != null)
			menu.get().startGame(stage);
		// Paused as it is when the stage's activity covers it. The analytics tests rely on the
		// sends made on pause.
		menu.pause();
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		ActivityController<LMB_GameController> game = Robolectric.buildActivity(LMB_GameController.class, intent).setup();
		View text = game.get().findViewById(R.id.loadingtext);
		// Loading runs on its own thread. waitFor idles the main looper so the UI updates it posts
		// get applied.
		waitFor(() -> resId(text.getBackground()) == R.drawable.touch_to_play);
		return game;
	}

	/** Touches the loading screen and waits until the game is on screen. */
	public static LMB_GameView touchToPlay(LMB_GameController game) throws Exception {
		View loading = game.findViewById(R.id.nowloading);
		loading.getRootView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, loading, true));
		// The game view is attached only once the touch has been handled.
		waitFor(() -> game.glSurface.getParent() != null);
		return game.glSurface;
	}

	/** Runs frames as the GL thread would. */
	public static void frames(LMB_GameView view, int n) {
		for (int i = 0; i < n; i++)
			view.onDrawFrame(null);
		// Runs what the frames posted to the main thread.
		idle(0);
	}

	/** Tilts the device: five readings fill the game's average. */
	public static void tiltFor(float x, float y) {
		for (int i = 0; i < 5; i++)
			tilt(x, y, 9f);
	}

	public static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Up to 500 tries 20 ms apart, about 10 s, idling the main looper each time.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(0);
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch at the centre of the view (inside) or just outside it, at its position in the window. */
	public static MotionEvent event(int action, View v, boolean inside) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Outside means 5 px past the right and bottom edges. A 40x30 view at (10,20) is touched
		// at (30,35) inside, or (55,55) outside.
		float x = at[0] + (inside ? v.getWidth() / 2f : v.getWidth() + 5);
		float y = at[1] + (inside ? v.getHeight() / 2f : v.getHeight() + 5);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/**
	 * Presses on the view and releases inside it or outside it, as a finger does:
	 * through the window, so whatever lies on top gets the touch.
	 */
	public static void press(View v, boolean releaseInside) {
		View window = v.getRootView();
		window.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, v, true));
		window.dispatchTouchEvent(event(MotionEvent.ACTION_UP, v, releaseInside));
		idle(0);
	}

	public static int resId(Drawable d) {
		// 0 for no drawable, so a comparison with an R.drawable id fails instead of throwing.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}
}
