/*
 * Robolectric tests of the main screen's two news lists. They cover their contents,
 * pull-to-refresh with failure and retry, restoring after recreation, the actions in each row, and
 * thumbnail loading. Helpers read item titles, simulate a downward drag and collect visible
 * refresh headers, and CommentsTest reuses them. Data comes from the server that Host.launchMain
 * starts and is awaited with Host.waitUntil.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.meneame.StandInServer;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads every adapter item, not only the visible rows, and casts each to MeneameRssItem.
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((MeneameRssItem) list.getItemAtPosition(i)).getTitle());
		return titles;
	}

	/** A downward drag from the top of the view. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// One gesture from y 5 down to y 300, a 295 pixel drag from the DOWN point; UP ends it.
		// The move to 60 lies in between, as a real drag would.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 300, 0));
	}

	/** The refresh header: a progress bar that the attacher puts at the top of the content. */
	static List<View> shownHeaders(android.app.Activity activity) {
		List<View> shown = new ArrayList<View>();
		// Counts only direct children of the content frame that are visible ProgressBars, which is
		// where PullToRefreshAttacher adds its header.
		android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof ProgressBar && content.getChildAt(i).getVisibility() == View.VISIBLE)
				shown.add(content.getChildAt(i));
		return shown;
	}

	@Test
	public void tabsListPublishedAndQueuedNewsFromTheirFeeds() {
		List<ActionSlideExpandableListView> lists = Host.launchMain(Robolectric.buildActivity(MainActivity.class));
		assertEquals(Arrays.asList("Un cometa será visible a simple vista esta semana",
				"El Congreso aprueba los presupuestos", "Un ayuntamiento migra al software libre"), titles(lists.get(0)));
		assertEquals(Arrays.asList("La final se jugará en Sevilla", "Descubren una nueva especie de rana"),
				titles(lists.get(1)));
		// A row built fresh from the adapter shows the site's host as its subtitle and the votes
		// split over two lines.
		View row = lists.get(0).getAdapter().getView(0, null, lists.get(0));
		assertEquals("www.ciencia.example", Host.text(row, R.id.item_subtitle));
		assertEquals("120\nvotos", Host.text(row, R.id.item_votes));
		assertTrue(Host.text(row, R.id.item_time).matches("hace 1 horas y \\d+ minutos"));
	}

	@Test
	public void pullShowsLoadingThenFailedAndRetryLoadsAgain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		final ActionSlideExpandableListView list = Host.launchMain(controller).get(0);
		final View fragment = (View) list.getParent();
		MainActivity activity = controller.get();
		// With the server stopped, the pull at once shows the header and the fragment's progress
		// bar and hides the list. Once the load fails, the retry button and the error text appear
		// and the progress bar goes away.
		StandInServer.stop();
		try {
			pull(list);
			assertEquals(1, shownHeaders(activity).size());
			assertEquals(View.VISIBLE, fragment.findViewById(R.id.progressBar1).getVisibility());
			assertEquals(View.GONE, list.getVisibility());
			Host.waitUntil(() -> fragment.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, fragment.findViewById(R.id.author_textView).getVisibility());
			assertEquals(View.GONE, fragment.findViewById(R.id.progressBar1).getVisibility());
		} finally {
			Host.startServer();
		}
		// The retry, with the server back, reloads all 3 items, shows the list, and hides the
		// error text and the refresh header.
		fragment.findViewById(R.id.button1).performClick();
		Host.waitUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(3, list.getCount());
		assertEquals(View.GONE, fragment.findViewById(R.id.author_textView).getVisibility());
		assertEquals(0, shownHeaders(activity).size());
	}

	@Test
	public void recreatedListsComeBackFromSavedStateWithoutRequest() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Host.launchMain(controller);
		// Any request after this recreate would fail. Both lists still holding 3 and 2 items, with
		// no error text, shows that they come back from saved state.
		StandInServer.stop();
		try {
			controller.recreate();
			SystemClock.sleep(300);
			Host.waitUntil(() -> true);
			View root = controller.get().getWindow().getDecorView();
			List<ActionSlideExpandableListView> lists = Host.find(root, ActionSlideExpandableListView.class);
			assertEquals(3, lists.get(0).getCount());
			assertEquals(2, lists.get(1).getCount());
			for (ActionSlideExpandableListView list : lists) {
				assertEquals(View.VISIBLE, list.getVisibility());
				assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.author_textView).getVisibility());
			}
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void rowOpensItsActionsAndEachActsOnItsCurrentArticle() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		ActionSlideExpandableListView list = Host.launchMain(controller).get(0);
		MainActivity activity = controller.get();
		View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
		// Each item click goes through the list's toggle. Opening position 1 closes position 0,
		// since only one position can be open.
		list.performItemClick(row0, 0, 0);
		assertEquals(View.VISIBLE, row0.findViewById(R.id.expandable).getVisibility());
		list.performItemClick(row1, 1, 1);
		assertEquals(View.GONE, row0.findViewById(R.id.expandable).getVisibility());
		assertEquals(View.VISIBLE, row1.findViewById(R.id.expandable).getVisibility());

		// A recycled row: row0's views now show the second article.
		list.getAdapter().getView(1, row0, list);
		row0.findViewById(R.id.item_option_view).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", ((MeneameRssItem) details.getParcelableExtra(Constants.ID_ARGUMENT)).getId());

		// Share starts a chooser that wraps an ACTION_SEND text/plain intent carrying the article
		// URL.
		row0.findViewById(R.id.item_option_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("https://www.diario.example/presupuestos", share.getStringExtra(Intent.EXTRA_TEXT));

		// With the browser preference on, the browser action starts ACTION_VIEW on the article
		// URL.
		row0.findViewById(R.id.item_option_browser).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.diario.example/presupuestos"), view.getData());

		// With it off, the same button starts NavigatorActivity and passes the URL in
		// Constants.ARGUMENT.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.WEBBROWSER_CHECKBOX), false).commit();
		row0.findViewById(R.id.item_option_browser).performClick();
		Intent inner = shadowOf(activity).getNextStartedActivity();
		assertEquals(NavigatorActivity.class.getName(), inner.getComponent().getClassName());
		assertEquals(Uri.parse("https://www.diario.example/presupuestos"), inner.getParcelableExtra(Constants.ARGUMENT));
	}

	static int centrePixel(View row) {
		return DetailsTest.centrePixel((ImageView) row.findViewById(R.id.item_thumb));
	}

	@Test
	public void thumbnailsLoadFromTheServerWhileThePreferenceAllows() {
		final ActionSlideExpandableListView list = Host.launchMain(Robolectric.buildActivity(MainActivity.class)).get(0);
		// The stand-in's thumbnail is teal; the app icon, also the placeholder, is orange.
		Host.waitUntil(() -> centrePixel(list.getChildAt(0)) == 0xff26a69a);
		assertEquals(0xffe35614, centrePixel(list.getChildAt(1)));

		// With THUMBNAILS_CHECKBOX off, a new main screen is built. The sleep and one looper pass
		// leave time for a download that must not happen, and then the first row must still show
		// the placeholder colour.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.THUMBNAILS_CHECKBOX), false).commit();
		ActionSlideExpandableListView plain = Host.launchMain(Robolectric.buildActivity(MainActivity.class)).get(0);
		SystemClock.sleep(300);
		Host.waitUntil(() -> true);
		assertEquals(0xffe35614, centrePixel(plain.getChildAt(0)));
	}
}
