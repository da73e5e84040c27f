/*
 * Robolectric tests of the first-run tutorial and the preferences screen. The first test checks
 * that the tutorial is a non-cancelable, untitled dialog fragment tagged "dialog", that it keeps
 * its page across recreation, and that a later launch does not show it. The second opens
 * PreferencesActivity from the main menu, checks the eight defaults, and shows that changed values
 * reach a new MainActivity.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.widget.ViewFlipper;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.ListPreference;
import org.holoeverywhere.preference.PreferenceScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstRunAndPreferencesTest {
	/**
	 * Returns null when no fragment is tagged "dialog", which is how a launch without the tutorial
	 * shows up.
	 */
	static TutorialDialogFragment tutorial(MainActivity activity) {
		return (TutorialDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void tutorialShowsOnceTurnsPagesKeepsItsPageAndCloses() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(controller);
		Dialog dialog = tutorial(controller.get()).getDialog();
		assertTrue(dialog.isShowing());
		assertFalse(tutorial(controller.get()).isCancelable());
		assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// Each button moves the flipper on one page, so two clicks leave child 2 displayed.
		dialog.findViewById(R.id.tutorial_button1).performClick();
		dialog.findViewById(R.id.tutorial_button2).performClick();
		assertEquals(2, ((ViewFlipper) dialog.findViewById(R.id.tutorial_Flipper)).getDisplayedChild());

		// After recreation the fragment and its dialog are rebuilt, and the flipper is back on
		// page 2.
		controller.recreate();
		dialog = tutorial(controller.get()).getDialog();
		assertEquals(2, ((ViewFlipper) dialog.findViewById(R.id.tutorial_Flipper)).getDisplayedChild());
		dialog.findViewById(R.id.tutorial_button3).performClick();
		assertFalse(dialog.isShowing());

		// A fresh MainActivity in the same test gets no tutorial fragment, so the tutorial is
		// shown only once.
		assertNull(tutorial(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}

	@Test
	public void preferencesScreenListsTheEightDefaultsAndItsChangesReachTheApp() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(main);
		Host.clickMenu(main.get(), "Preferencias");
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

		@SuppressWarnings("deprecation")
		PreferenceScreen screen = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get()
				.getPreferenceScreen();
		// Eight preferences: three checkboxes, each checked by default, and five lists whose
		// default values are checked below.
		assertEquals(8, screen.getPreferenceCount());
		for (String key : new String[] { "THUMBNAILS_CHECKBOX", "COMMENTS_THUMBNAILS_CHECKBOX", "WEBBROWSER_CHECKBOX" })
			assertTrue(((CheckBoxPreference) screen.findPreference(key)).isChecked());
		String[][] lists = { { "COMMENTS_LIST", "20" }, { "FIELDS_LIST", "Todos los campos" },
				{ "PERIOD_LIST", "Cualquier fecha" }, { "SORT_LIST", "Relevancia" }, { "STATUS_LIST", "Todas" } };
		for (String[] list : lists)
			assertEquals(list[1], ((ListPreference) screen.findPreference(list[0])).getValue());

		((CheckBoxPreference) screen.findPreference("WEBBROWSER_CHECKBOX")).setChecked(false);
		((ListPreference) screen.findPreference("SORT_LIST")).setValue("Fecha");
		// The changes go through the preference objects and are stored. A new MainActivity then
		// sends the browser action to NavigatorActivity, and SearchTest.positions reports 1 at
		// index 2 once SORT_LIST is "Fecha".
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(again).get(0).getChildAt(0).findViewById(R.id.item_option_browser).performClick();
		assertEquals(NavigatorActivity.class.getName(),
				shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		SearchTest.searchItem(again.get()).expandActionView();
		assertEquals(1, SearchTest.positions(again.get())[2]);
	}
}
