/*
 * Checks under Robolectric that the package's launch intent resolves to MainActivity and that the
 * activity, set up from that intent, shows exactly two action-bar tabs, front page first and
 * queued second.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.app.ActionBar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherShowsFrontPageAndQueuedTabs() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so its action-bar tabs exist
		// before they are read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Portada", bar.getTabAt(0).getText());
		assertEquals("Pendientes", bar.getTabAt(1).getText());
	}
}
