/*
 * Robolectric tests of the comments section of DetailsActivity. They cover paging by the
 * COMMENTS_LIST preference, with a More button or a pull, links inside comment text, the empty,
 * failed, retried and recreated states, and per-comment avatars. Each test reaches the details
 * screen through the main list with DetailsTest.detailsIntent. Because loading runs on other
 * threads, each test polls the main looper with Host.waitUntil before it asserts anything.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import net.meneame.StandInServer;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	/**
	 * Commits a boolean or string to the default shared preferences before the next activity is
	 * built. Any value that is not a Boolean is cast to String, so another type fails with
	 * ClassCastException.
	 */
	static void preference(String key, Object value) {
		org.holoeverywhere.preference.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	/** Details of a front page row, once its comments have loaded. */
	static ActivityController<DetailsActivity> details(int row) {
		// setup runs create, start and resume. The comments then download on another thread, and
		// the screen's progress bar turning GONE is taken as the sign that they have arrived.
		ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class,
				DetailsTest.detailsIntent(0, row)).setup();
		final DetailsActivity activity = controller.get();
		Host.waitUntil(() -> activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return controller;
	}

	static ViewGroup comments(DetailsActivity activity) {
		return (ViewGroup) activity.findViewById(R.id.comments_layout);
	}

	static String text(View comment, int id) {
		return ((TextView) comment.findViewById(id)).getText().toString();
	}

	/**
	 * Fires every clickable span whose covered text equals linkText exactly. Text that appears
	 * twice is clicked twice, and text that is not found fires nothing.
	 */
	static void clickLink(View comment, int id, String linkText) {
		TextView view = (TextView) comment.findViewById(id);
		Spanned text = (Spanned) view.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText))
				span.onClick(view);
	}

	/** Runs the posted smooth scroll to its end, as the frames that draw the view would. */
	static int scrolledTo(ScrollView scroll) {
		// Advancing the main looper by one second runs the pending scroll callbacks. computeScroll
		// then applies the scroller's position, and getScrollY reports it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		scroll.computeScroll();
		return scroll.getScrollY();
	}

	@Test
	public void firstPageThenMoreButtonShowsTheRest() {
		// With pages of 10 and 12 comments, the first load shows 10 comment views and the More
		// button as the 11th child, and the button's text reports the remaining 2.
		preference("COMMENTS_LIST", "10");
		DetailsActivity activity = details(0).get();
		ViewGroup comments = comments(activity);
		assertEquals(11, comments.getChildCount());
		Button more = (Button) comments.getChildAt(10);
		assertEquals("Hay 2 comentarios más, pulsa para verlos", more.getText().toString());

		View first = comments.getChildAt(0);
		// The minutes part depends on when the test runs, so only the pattern of the relative time
		// is matched.
		assertTrue(text(first, R.id.title_textView).matches("#1 por bob hace 1 horas y \\d+ minutos"));
		assertEquals("4 votos", text(first, R.id.comment_votes));
		assertEquals("12 karma", text(first, R.id.comment_karma));
		assertEquals("Sin votos", text(comments.getChildAt(1), R.id.comment_votes));
		Spanned smiley = (Spanned) ((TextView) first.findViewById(R.id.comment_textView)).getText();
		// The first comment's text must carry an ImageSpan whose drawable has loaded.
		assertNotNull(smiley.getSpans(0, smiley.length(), ImageSpan.class)[0].getDrawable());

		// After the click the button is gone and comments #11 and #12 replace it: 10 + 2 = 12
		// children.
		more.performClick();
		assertEquals(12, comments.getChildCount());
		assertEquals("#12", text(comments.getChildAt(11), R.id.title_textView).substring(0, 3));
	}

	@Test
	public void pullRevealsTheNextPageAndNothingAfterTheLast() {
		preference("COMMENTS_LIST", "10");
		DetailsActivity activity = details(0).get();
		ScrollView scroll = (ScrollView) activity.findViewById(R.id.details_scrollView);
		// There is no wait after the pull, so the next page is shown from data already loaded and
		// the refresh header is hidden again at once. A second pull finds no further page, and the
		// count stays at 12.
		ListsTest.pull(scroll);
		assertEquals(12, comments(activity).getChildCount());
		assertEquals(0, ListsTest.shownHeaders(activity).size());
		ListsTest.pull(scroll);
		assertEquals(12, comments(activity).getChildCount());
	}

	@Test
	public void linksInCommentsOpenUsersCommentsSearchesAndPages() {
		DetailsActivity activity = details(0).get();
		ViewGroup comments = comments(activity);
		ScrollView scroll = (ScrollView) activity.findViewById(R.id.details_scrollView);

		// A hashtag link starts SearchActivity with the bare tag as the readable query and a
		// comment search URL ordered by date as the query.
		clickLink(comments.getChildAt(2), R.id.comment_textView, "#espacio");
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("espacio", search.getStringExtra(Constants.READABLE_QUERY_ARGUMENT));
		assertEquals("http://www.meneame.net/rss2.php?w=comments&q=espacio&o=date",
				search.getStringExtra(Constants.QUERY_ARGUMENT));
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		final ListView found = (ListView) results.findViewById(R.id.actionSlideExpandableListView1);
		// Search results load on another thread. Both matches are comments on the same article, so
		// their titles differ only in the comment-number prefix.
		Host.waitUntil(() -> found.getCount() > 0);
		assertEquals(Arrays.asList("#3 Un cometa será visible a simple vista esta semana",
				"#11 Un cometa será visible a simple vista esta semana"), ListsTest.titles(found));

		// A plain web link starts an activity whose data is the link's URL.
		clickLink(comments.getChildAt(4), R.id.comment_textView, "astro");
		assertEquals(Uri.parse("https://www.astro.example/cometas"), shadowOf(activity).getNextStartedActivity().getData());

		// A "#1" reference scrolls to the first comment. Its top, in the scroll view's
		// coordinates, must be above zero so that a real scroll happens, and the scroll must end
		// exactly there. "#0" brings the scroll back to 0.
		clickLink(comments.getChildAt(1), R.id.comment_textView, "#1");
		Rect first = new Rect();
		scroll.offsetDescendantRectToMyCoords(comments.getChildAt(0), first);
		assertTrue(first.top > 0);
		assertEquals(first.top, scrolledTo(scroll));
		clickLink(comments.getChildAt(3), R.id.comment_textView, "#0");
		assertEquals(0, scrolledTo(scroll));

		// The author name in a comment's title line opens the user dialog. Its name field fills in
		// only after the profile has downloaded, so the test polls for it.
		clickLink(comments.getChildAt(0), R.id.title_textView, "bob");
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& "bob".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_details_name)).getText().toString()));
	}

	@Test
	public void emptyFailedRetryAndRecreationStates() {
		// Row 2 of the front page has no comments: the article description stays visible and the
		// comments layout is left with no children.
		DetailsActivity empty = details(2).get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.description_textView).getVisibility());
		assertEquals(0, comments(empty).getChildCount());

		Intent intent = DetailsTest.detailsIntent(0, 1);
		// With the server stopped, the load fails, and the retry button and the error text
		// (author_textView next to the comments layout) appear. The finally block restarts the
		// server even when an assertion fails.
		StandInServer.stop();
		final DetailsActivity failed;
		try {
			failed = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
			Host.waitUntil(() -> failed.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, ((View) comments(failed).getParent()).findViewById(R.id.author_textView).getVisibility());
		} finally {
			Host.startServer();
		}
		// The retry runs with the server back up and loads the two comments of row 1.
		failed.findViewById(R.id.button1).performClick();
		Host.waitUntil(() -> comments(failed).getChildCount() == 2);

		// The server is stopped across the recreate. Having 12 comments and no error text
		// afterwards shows that the comments come back from saved state, not from a new request.
		// The sleep and the looper pass give a request that was started time to fail before the
		// checks.
		ActivityController<DetailsActivity> controller = details(0);
		StandInServer.stop();
		try {
			controller.recreate();
			SystemClock.sleep(300);
			Host.waitUntil(() -> true);
			assertEquals(12, comments(controller.get()).getChildCount());
			assertEquals(View.GONE, ((View) comments(controller.get()).getParent()).findViewById(R.id.author_textView).getVisibility());
		} finally {
			Host.startServer();
		}

		// A screen left while its comments still download drops the late result.
		PausedExecutorService download = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(download);
		ActivityController<DetailsActivity> left = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
		ViewGroup leftComments = comments(left.get());
		left.pause().stop().destroy();
		download.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, leftComments.getChildCount());
	}

	@Test
	public void avatarsLoadPerCommentWhileThePreferenceAllows() {
		final ViewGroup comments = comments(details(0).get());
		// bob's avatar is indigo; carla has none and keeps the grey placeholder.
		Host.waitUntil(() -> DetailsTest.centrePixel((ImageView) comments.getChildAt(0).findViewById(R.id.comment_imageView)) == 0xff5c6bc0);
		// The extra wait gives a download for the second comment, had one been started, time to
		// land before its placeholder colour is checked.
		SystemClock.sleep(200);
		Host.waitUntil(() -> true);
		assertEquals(0xff9e9e9e, DetailsTest.centrePixel((ImageView) comments.getChildAt(1).findViewById(R.id.comment_imageView)));

		// With comment thumbnails off, a new details screen hides the avatar view outright instead
		// of showing the placeholder.
		preference("COMMENTS_THUMBNAILS_CHECKBOX", false);
		ViewGroup plain = comments(details(0).get());
		assertEquals(View.GONE, plain.getChildAt(0).findViewById(R.id.comment_imageView).getVisibility());
	}
}
