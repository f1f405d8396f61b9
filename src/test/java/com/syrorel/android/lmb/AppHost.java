package com.syrorel.android.lmb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syrorel.android.lmb.lite.LMB_MainActivityLite;
import com.syrorel.android.lmb.utils.LMB_Settings;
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
		setStatic(LMB_Settings.class, "mInstance", new LMB_Settings());
		setStatic(XGN.class, "sharedInstance", null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts LMB_MainActivityLite, then the LMB_ViewMgr it asks for. */
	public static ActivityController<LMB_ViewMgr> startApp() {
		Activity launcher = Robolectric.buildActivity(LMB_MainActivityLite.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(LMB_ViewMgr.class, next).setup();
	}

	/** Hands an accelerometer reading to the listeners, as the device would. */
	public static void tilt(float x, float y, float z) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			shadowOf(sm).addSensor(sensor);
		}
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).setTimestamp(SystemClock.uptimeMillis()).build());
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch at the centre of the view (inside) or just outside it. */
	public static MotionEvent event(int action, View v, boolean inside) {
		Rect r = new Rect();
		v.getHitRect(r);
		float x = inside ? r.exactCenterX() : r.right + 5;
		float y = inside ? r.exactCenterY() : r.bottom + 5;
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Presses and releases on the view, inside it or outside it. */
	public static void press(View v, boolean releaseInside) {
		v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, v, true));
		v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, v, releaseInside));
		idle(0);
	}

	public static int resId(Drawable d) {
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}
}
