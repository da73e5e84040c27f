/*
 * Exercises search on MainActivity and the SearchActivity it starts. Expanding the first
 * options-menu item shows the search fragment and switches the action bar from tabs to standard
 * navigation, and collapsing reverses both. Submitting builds a feed URL from the text and the
 * four spinners. The results screen then loads that URL, refreshes on a pull, shows an empty text
 * when nothing matches, and keeps the search state across recreation.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.SearchView;
import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;

import java.util.Arrays;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * positions() and select() index this array, so slot i of their arrays is always field,
	 * period, sort, status in that order.
	 */
	static final int[] SPINNERS = { R.id.Spinner_Field, R.id.Spinner_Period, R.id.Spinner_Sort, R.id.Spinner_Status };

	static MenuItem searchItem(MainActivity activity) {
		return Host.optionsMenu(activity).getItem(0);
	}

	/** ABS hands the platform its SearchView inside a collapsible wrapper. */
	static SearchView searchView(MenuItem item) {
		return (SearchView) ((ViewGroup) item.getActionView()).getChildAt(0);
	}

	static int[] positions(MainActivity activity) {
		int[] positions = new int[4];
		for (int i = 0; i < 4; i++)
			positions[i] = ((Spinner) activity.findViewById(SPINNERS[i])).getSelectedItemPosition();
		return positions;
	}

	@Test
	public void expandingShowsTheFragmentWithPreferenceDefaultsAndCollapsingHidesIt() {
		// Stored preferences set the starting choices: with these two values, field and status
		// open at position 2, and period and sort stay at 0.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("FIELDS_LIST", "Etiquetas").putString("STATUS_LIST", "Pendientes").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(controller);
		MainActivity activity = controller.get();
		assertTrue(activity.fragment.isHidden());
		MenuItem item = searchItem(activity);
		item.expandActionView();
		// The condition is already true, so this call matters only for the work it lets run before
		// the fragment is checked.
		Host.waitUntil(() -> true);
		assertFalse(activity.fragment.isHidden());
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
		assertTrue(Arrays.equals(new int[] { 2, 0, 0, 2 }, positions(activity)));
		item.collapseActionView();
		Host.waitUntil(() -> true);
		assertTrue(activity.fragment.isHidden());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
	}

	/**
	 * Needs at least four positions, one per SPINNERS entry in the same order; fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static void select(MainActivity activity, int... positions) {
		for (int i = 0; i < 4; i++)
			((Spinner) activity.findViewById(SPINNERS[i])).setSelection(positions[i]);
	}

	@Test
	public void submitOpensResultsOfTheQueryBuiltFromTextAndSpinners() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(controller);
		MainActivity main = controller.get();
		MenuItem item = searchItem(main);
		item.expandActionView();
		// Tags, last 48 hours, by date, published.
		select(main, 2, 2, 1, 1);
		// Submitting starts SearchActivity at once. The text becomes q, field 2 gives p=tags,
		// status 1 gives s=published, period 2 gives h=48 and sort 1 gives o=date, while u stays
		// empty.
		searchView(item).setQuery("ciencia", true);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("http://www.meneame.net/rss2.php?q=ciencia&w=links&p=tags&s=published&h=48&o=date&u=",
				intent.getStringExtra(Constants.QUERY_ARGUMENT));

		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		assertEquals("Resultado de buscar \"ciencia\"", results.getSupportActionBar().getSubtitle());
		final ActionSlideExpandableListView list = Host.find(results.getWindow().getDecorView(),
				ActionSlideExpandableListView.class).get(0);
		// The list is read only once it has rows, because the feed fills it after setup returns.
		Host.waitUntil(() -> list.getCount() > 0);
		// The queued "ciencia" link from five days ago is left out.
		assertEquals(Arrays.asList("Un cometa será visible a simple vista esta semana"), ListsTest.titles(list));

		// A pull shows one header and hides the list until the reload ends; then the list returns
		// and no header is left.
		ListsTest.pull(list);
		assertEquals(1, ListsTest.shownHeaders(results).size());
		assertEquals(View.GONE, list.getVisibility());
		Host.waitUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(0, ListsTest.shownHeaders(results).size());

		shadowOf(results).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(results).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP makes up return to the MainActivity already in the task instead of stacking a
		// new one.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void queryThatFindsNothingShowsTheEmptyText() {
		Host.startServer();
		// The main screen is skipped here: the results screen starts straight from a hand-built
		// intent whose p, s, h and o are empty, so only the text filters.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(Constants.READABLE_QUERY_ARGUMENT, "zzz")
				.putExtra(Constants.QUERY_ARGUMENT, "http://www.meneame.net/rss2.php?q=zzz&w=links&p=&s=&h=&o=&u=");
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		final View empty = results.findViewById(R.id.description_textView);
		// Nothing matches, so the empty text is shown while the list view also stays VISIBLE.
		Host.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, results.findViewById(R.id.actionSlideExpandableListView1).getVisibility());
	}

	@Test
	public void recreationKeepsTheSearchOpenWithItsTextAndSpinners() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(controller);
		MenuItem item = searchItem(controller.get());
		item.expandActionView();
		select(controller.get(), 1, 3, 1, 2);
		// false only fills in the text without submitting, so no activity starts and the text has
		// to survive recreation.
		searchView(item).setQuery("cometa", false);
		// recreate() builds a new activity from the saved state, so the menu item is looked up
		// again on the new instance.
		controller.recreate();
		Host.waitUntil(() -> true);
		MainActivity activity = controller.get();
		item = searchItem(activity);
		assertTrue(item.isActionViewExpanded());
		assertFalse(activity.fragment.isHidden());
		assertEquals("cometa", searchView(item).getQuery().toString());
		assertTrue(Arrays.toString(positions(activity)), Arrays.equals(new int[] { 1, 3, 1, 2 }, positions(activity)));
	}
}
