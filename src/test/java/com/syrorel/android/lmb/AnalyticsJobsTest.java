/*
 * Drives the app in Robolectric against a local XGNServer and checks how XGN records, stores and
 * posts its entries. Each test starts from reset singletons, a device id of "device-1" and a
 * running server. It then sets the network type, presses views through AppHost, pauses the menu
 * and waits for XGN's sending threads. Only then does it read the save file, XGN's in-memory
 * entries or the server's posts. Entries stay in the save file while off WiFi or when the server
 * is down and are posted on WiFi; the server's logging values switch recording and sending;
 * cross-promotion lists are looked up by device id.
 */
package com.syrorel.android.lmb;

import static com.syrorel.android.lmb.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syrorel.android.lmb.lite.R;
import com.syrorel.xgn.XGN;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import xgnserver.XGNServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
	private Context app;
	/**
	 * Built from the app's own string resources for the server URL and scripts, and started afresh
	 * before each test.
	 */
	private XGNServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before anything reads LMB_Settings or XGN, so no test sees the instances a previous
		// one left.
		reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission has to be granted for the id to be readable;
		// crossPromotionListsComeFromTheServer keys its lists on this id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
		server = new XGNServer(app.getString(R.string.ServerURL), app.getString(R.string.ScriptArrayItemSeparator),
				app.getString(R.string.LoggingValuesScript), app.getString(R.string.SendingScript),
				app.getString(R.string.CrossPromotionScript));
		// Set before start() so every test begins with this value;
		// entriesLeftOverBySendingOnReturnFromAStageAreKept lowers it to 1.
		server.setLoggingValue("noEventsToSend", "50");
		server.start();
	}

	@After
	public void tearDown() {
		// Also runs after entriesAreKeptWhenTheServerCannotBeReached, which has already stopped
		// the server itself.
		server.stop();
	}

	/** The host's part: the device's active network, WiFi or mobile data. */
	private void network(boolean wifi) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name as well as the type, so code checking either getType or getTypeName
		// sees the chosen network.
		ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
		// Replaces the active network, so a test can switch from mobile to WiFi between two
		// pauses.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private List<String> saveFile() throws Exception {
		File file = new File(app.getFilesDir(), "XGNSaveFile");
		// A missing file reads as an empty list, so emptiness holds both when the file was emptied
		// and when it was deleted.
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}

	private static List<String> entries() throws Exception {
		// XGN's private list of entries held in memory, read by reflection.
		return field(XGN.getSharedInstance(), "eventData");
	}

	/** Waits until the threads XGN sends its entries on have ended. */
	private static void sent() throws InterruptedException {
		// Joins only threads alive now whose own class is nested in XGN (name starting "XGN$"), so
		// saving and posting have ended before the asserts run.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(XGN.class.getName() + "$"))
				thread.join();
	}

	private static boolean any(List<String> lines, String start) {
		for (String line : lines)
			if (line.startsWith(start))
				return true;
		return false;
	}

	@Test
	public void offWifiEntriesAreKeptThenPostedOnWifi() throws Exception {
		// Mobile data before the app starts, so the first pause finds no WiFi.
		network(false);
		ActivityController<LMB_ViewMgr> menu = startApp();
		LMB_ViewMgr mgr = menu.get();
		press(mgr.findViewById(R.id.settingsbutton), true);
		mgr.findViewById(R.id.Done).performClick();
		menu.pause();
		sent();

		List<String> saved = saveFile();
		assertTrue(any(saved, "LOCAL|User Path|Settings|"));
		assertTrue(any(saved, "LOCAL|Settings|Sound|true|"));
		assertTrue(any(saved, "LOCAL|Settings|Expert Mode|false|"));
		assertTrue(any(saved, "SESSION|LMBLite|"));
		// Nothing may reach the server while off WiFi.
		assertTrue(server.getPosts().isEmpty());

		// the next session reads them back
		menu.resume();
		// After resume, the in-memory entries equal the saved lines in the same order.
		assertEquals(saved, entries());

		// on WiFi they are posted and the save file is emptied
		network(true);
		menu.pause();
		sent();
		List<String> posts = server.getPosts();
		assertEquals(saved.size() + 1, posts.size());
		String sound = null;
		for (String line : saved)
			if (line.startsWith("LOCAL|Settings|Sound|"))
				sound = line;
		String sessionId = field(XGN.getSharedInstance(), "sessionId");
		// Splitting the saved Sound line "LOCAL|Settings|Sound|true|<ts>" on "|" puts the
		// timestamp at index 4; the post must carry it URL-encoded, along with the session id
		// current after the second pause.
		assertTrue(posts.contains("en=Settings&ep=Sound&ev=true&ts=" + URLEncoder.encode(sound.split("\\|")[4], "UTF-8") + "&sid=" + sessionId));
		assertTrue(any(posts, "aid=LMBLite&sd="));
		// Spaces are encoded as "+", and the Home Screen path has an empty value.
		assertTrue(any(posts, "en=User+Path&ep=Home+Screen&ev=&ts="));
		assertTrue(saveFile().isEmpty());
		// The file must be gone, not only empty.
		assertFalse(new File(app.getFilesDir(), "XGNSaveFile").exists());
	}

	@Test
	public void entriesAreKeptWhenTheServerCannotBeReached() throws Exception {
		network(true);
		ActivityController<LMB_ViewMgr> menu = startApp();
		press(menu.get().findViewById(R.id.startbtn), true);
		// Stopped after the start button is pressed and before the pause, so posting on pause
		// cannot reach it.
		server.stop();
		menu.pause();
		sent();
		assertTrue(any(saveFile(), "SESSION|LMBLite|"));
		assertTrue(any(saveFile(), "LOCAL|User Path|Main Menu|"));
	}

	@Test
	public void entriesLeftOverBySendingOnReturnFromAStageAreKept() throws Exception {
		network(true);
		// Set for this test only, before the app starts.
		server.setLoggingValue("noEventsToSend", "1");
		ActivityController<LMB_ViewMgr> menu = startApp();
		press(menu.get().findViewById(R.id.settingsbutton), true);
		menu.get().findViewById(R.id.Done).performClick();
		menu.get().startGame("v01");
		menu.pause();
		menu.resume();
		sent();
		menu.pause();
		sent();
		// Across both pauses exactly two posts arrive, while the Expert Mode entry from the
		// settings screen is still in the save file.
		assertEquals(2, server.getPosts().size());
		assertTrue(any(saveFile(), "LOCAL|Settings|Expert Mode|"));
	}

	@Test
	public void loggingValuesComeFromTheServer() throws Exception {
		network(true);
		server.setLoggingValue("logUserPaths", "0");
		ActivityController<LMB_ViewMgr> menu = startApp();
		press(menu.get().findViewById(R.id.startbtn), true);
		assertFalse(any(entries(), "LOCAL|User Path|"));
		menu.pause();
		sent();
		assertFalse(any(server.getPosts(), "en=User+Path"));
		assertTrue(any(server.getPosts(), "aid=LMBLite&sd="));

		reset();
		// Server values survive reset(), which clears only the app's singletons.
		server.setLoggingValue("logUserPaths", "1");
		server.setLoggingValue("sendData", "0");
		// Taken before the second session so only its posts are compared.
		int posted = server.getPosts().size();
		menu = startApp();
		press(menu.get().findViewById(R.id.startbtn), true);
		assertTrue(any(entries(), "LOCAL|User Path|Main Menu|"));
		menu.pause();
		sent();
		assertEquals(posted, server.getPosts().size());

		// logEvents 0: no event is recorded, a user path neither
		reset();
		// logUserPaths is still 1 and sendData still 0 here, so the empty result shows logEvents 0
		// stops user paths as well.
		server.setLoggingValue("logEvents", "0");
		menu = startApp();
		press(menu.get().findViewById(R.id.startbtn), true);
		assertFalse(any(entries(), "LOCAL|"));
	}

	@Test
	public void crossPromotionListsComeFromTheServer() throws Exception {
		server.setList("device-1", "games", "Marble Run", "Tilt Maze");
		server.setList("device-1", "purchases", "Extra Worlds");
		// Ignored: it is set for another device than the one setUp gives the app.
		server.setList("device-2", "games", "Other");
		startApp();
		assertArrayEquals(new String[] { "Marble Run", "Tilt Maze" }, XGN.getSharedInstance().getPlayerGames());
		assertArrayEquals(new String[] { "Extra Worlds" }, XGN.getSharedInstance().getPlayerInAppPurchases());
	}
}
