package com.syrorel.android.lmb;

import com.syrorel.android.lmb.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from LMB_MainActivityLite in Robolectric and prints the
 * screen it reaches (see README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {

	@Test
	public void start() throws Exception {
		// Clears singletons left by other runs in the sandbox.
		AppHost.reset();
		LMB_ViewMgr mgr = AppHost.startApp().get();
		int[] roots = { R.id.homescreen_layout, R.id.mainmenu_layout, R.id.settings_layout, R.id.promo_layout };
		String[] names = { "home_screen", "main_menu_screen", "settings_screen", "promo_screen" };
		// Every root found in the view tree is printed, so more than one line can appear.
		for (int i = 0; i < roots.length; i++)
			if (mgr.findViewById(roots[i]) != null)
				System.out.println("LMB Lite is showing: " + names[i]);
	}
}
