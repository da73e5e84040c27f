package com.belleren.meneame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.meneame.StandInServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;

/** Test helpers: the stand-in server, waiting on the main looper, finding views. */
final class Host {
	static void startServer() {
		try {
			StandInServer.start();
		} catch (Exception e) {
			// Wrapped so that a failure to start fails the test with its cause, without a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (the app loads on its own threads). */
	static void waitUntil(Callable<Boolean> condition) {
		// Gives up after 15 seconds. Each round runs the main looper, then checks, then sleeps 20
		// ms so background loads can move on. An exception from the condition fails the test.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting");
	}

	/** Starts MainActivity and waits until both tabs have loaded; returns their lists. */
	static List<ActionSlideExpandableListView> launchMain(ActivityController<MainActivity> controller) {
		startServer();
		View root = controller.setup().get().getWindow().getDecorView();
		// Waits until every list has at least one item, so a tab with an empty feed makes this
		// time out.
		waitUntil(() -> find(root, ActionSlideExpandableListView.class).stream().allMatch(list -> list.getCount() > 0));
		return find(root, ActionSlideExpandableListView.class);
	}

	/** The window's options menu, which the platform action bar shows. */
	static Menu optionsMenu(Activity activity) {
		// The options menu is read through reflection from the window's panel state.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** Taps the options menu item with that title, as the action bar does. */
	static void clickMenu(Activity activity, String title) {
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				ReflectionHelpers.callInstanceMethod(menu.getItem(i), "invoke");
	}

	/**
	 * Depth-first, with a view before its children, so the results follow layout order and
	 * lists.get(0) is the first tab.
	 */
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}
}
