/*
 * Drives one NavigatorActivity session from a URI extra: the subtitle, the loaded page, the
 * progress bar as loading advances, a followed link, the external-browser menu entry and the up
 * button. The steps build on one another, since the last loaded URL carries from the link step
 * into the menu step.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
	@Test
	public void innerBrowserLoadsThePageKeepsLinksInsideAndOpensOutside() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class)
				.putExtra(Constants.ARGUMENT, Uri.parse("https://www.ciencia.example/cometa-visible"));
		NavigatorActivity activity = Robolectric.buildActivity(NavigatorActivity.class, intent).setup().get();
		// The subtitle is the host of the URI extra, without its scheme or path.
		assertEquals("www.ciencia.example", activity.getSupportActionBar().getSubtitle());
		WebView web = (WebView) activity.findViewById(R.id.web_webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://www.ciencia.example/cometa-visible", shadow.getLastLoadedUrl());

		View progress = activity.findViewById(R.id.web_progressBar);
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		// At 100 the bar becomes INVISIBLE, not GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// Returning true means the client handles the link itself; the next assertion shows it
		// loaded the link in the same WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.ciencia.example/otra"));
		assertEquals("http://www.ciencia.example/otra", shadow.getLastLoadedUrl());

		// The entry opens the page now shown, the followed link, not the starting URI.
		Host.clickMenu(activity, "Abrir en el navegador");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.ciencia.example/otra"), view.getData());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
