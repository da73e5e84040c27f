/*
 * Prints one line per row for each action-bar tab: its title, subtitle, votes and time, separated
 * by bars. The lists returned by launchMain are matched to the tabs by index.
 */
package com.belleren.meneame;

import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): the stand-in server, then MainActivity under Robolectric, its screen
 * printed as text once both tabs have loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		List<ActionSlideExpandableListView> lists = Host.launchMain(controller);
		ActionBar bar = controller.get().getSupportActionBar();
		System.out.println("== " + bar.getTitle());
		for (int tab = 0; tab < bar.getTabCount(); tab++) {
			System.out.println("-- [" + bar.getTabAt(tab).getText() + "]");
			ListView list = lists.get(tab);
			for (int i = 0; i < list.getCount(); i++) {
				// The adapter is asked for each position with no view to reuse, so rows that are
				// off screen are printed too.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println(Host.text(row, R.id.item_title) + " | " + Host.text(row, R.id.item_subtitle)
						+ " | " + Host.text(row, R.id.item_votes).replace('\n', ' ') + " | "
						+ Host.text(row, R.id.item_time));
			}
		}
	}
}
