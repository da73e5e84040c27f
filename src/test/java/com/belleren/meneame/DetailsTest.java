/*
 * Robolectric tests of DetailsActivity. They cover the article fields and images, the link, menu
 * and home actions, the author dialog, voting shared with the main list, and the fallbacks for an
 * unparseable date and a missing thumbnail. Helpers build a details intent by tapping a row's view
 * button on the main list, read text, fire the first clickable span, sample an ImageView's centre
 * pixel and read the latest toast. CommentsTest and ListsTest reuse them. Content that comes over
 * the network is awaited with Host.waitUntil.
 */
package com.belleren.meneame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleren.meneame.actions.Actions;
import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	/** Opens the main list and taps the "view" button of a row; returns the details intent. */
	static Intent detailsIntent(int tab, int row) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		ActionSlideExpandableListView list = Host.launchMain(main).get(tab);
		list.getChildAt(row).findViewById(R.id.item_option_view).performClick();
		return shadowOf(main.get()).getNextStartedActivity();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void clickLink(TextView view) {
		Spanned text = (Spanned) view.getText();
		// Fires only the first clickable span. If the text has none, the array access throws
		// ArrayIndexOutOfBoundsException.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
	}

	static int centrePixel(ImageView view) {
		// Expects a BitmapDrawable and returns the ARGB pixel at (width/2, height/2); for a 48x48
		// bitmap that is (24, 24).
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static String toast() {
		// Expects that a toast has been shown and that its view is a TextView.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void detailsShowTheArticleAndOpenItsLinks() {
		final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, detailsIntent(0, 0)).setup().get();
		assertEquals("Un cometa será visible a simple vista esta semana", text(activity, R.id.title_textView));
		assertEquals("por alice", text(activity, R.id.author_textView));
		assertEquals("120 votos", text(activity, R.id.details_votes));
		assertEquals("45 karma", text(activity, R.id.details_karma));
		// The minutes depend on the clock, so only the pattern is matched.
		assertTrue(text(activity, R.id.pub_TextView).matches("hace 1 horas y \\d+ minutos"));
		assertEquals("Los astrónomos esperan que el cometa alcance su brillo máximo el jueves.",
				text(activity, R.id.details_description_textView));
		// Thumbnail (teal) and the author's avatar (indigo) from the stand-in.
		Host.waitUntil(() -> centrePixel((ImageView) activity.findViewById(R.id.title_imageView)) == 0xff26a69a
				&& centrePixel((ImageView) activity.findViewById(R.id.author_imageView)) == 0xff5c6bc0);

		// With the browser preference at its default (on), the source link starts an activity
		// whose data is the article URL.
		activity.findViewById(R.id.details_url_textView).performClick();
		assertEquals(Uri.parse("https://www.ciencia.example/cometa-visible"),
				shadowOf(activity).getNextStartedActivity().getData());
		// With WEBBROWSER_CHECKBOX off, the site link instead starts NavigatorActivity and passes
		// the story page URI in Constants.ARGUMENT.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.WEBBROWSER_CHECKBOX), false).commit();
		activity.findViewById(R.id.deatils_meneame_textView).performClick();
		Intent inner = shadowOf(activity).getNextStartedActivity();
		assertEquals(NavigatorActivity.class.getName(), inner.getComponent().getClassName());
		assertEquals(Uri.parse("http://www.meneame.net/story/noticia-1"), inner.getParcelableExtra(Constants.ARGUMENT));

		// Share wraps its intent in a chooser; the inner intent's EXTRA_TEXT is the article URL.
		Host.clickMenu(activity, "Compartir");
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.ciencia.example/cometa-visible", share.getStringExtra(Intent.EXTRA_TEXT));

		// The action bar's home item starts MainActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void authorLinkAndAvatarOpenTheUserDialog() {
		DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, detailsIntent(0, 0)).setup().get();
		// The dialog's fields fill in after the profile downloads, so the name is awaited before
		// the karma, ranking, registration and avatar are read.
		clickLink((TextView) activity.findViewById(R.id.author_textView));
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		Host.waitUntil(() -> ((TextView) dialog.findViewById(R.id.user_details_name)).getText().length() > 0);
		assertEquals("alice", ((TextView) dialog.findViewById(R.id.user_details_name)).getText().toString());
		assertEquals("18.52 karma", ((TextView) dialog.findViewById(R.id.user_details_karma)).getText().toString());
		assertEquals("ranking #120", ((TextView) dialog.findViewById(R.id.user_details_ranking)).getText().toString());
		assertEquals("registrado desde 2007-05-14",
				((TextView) dialog.findViewById(R.id.user_details_registration)).getText().toString());
		Host.waitUntil(() -> centrePixel((ImageView) dialog.findViewById(R.id.user_details_avatar)) == 0xff5c6bc0);
		dialog.dismiss();

		// Tapping the avatar must open a new dialog, not the dismissed one, and it must be
		// showing.
		activity.findViewById(R.id.author_imageView).performClick();
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void votingFromARowAndFromTheDetailsCountsOnceAndReportsTheServersAnswer() {
		// base_key is cleared and then awaited after the main list loads. The vote therefore
		// starts with a key that was fetched during this test.
		ReflectionHelpers.setStaticField(Actions.class, "base_key", null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		final View row = Host.launchMain(main).get(0).getChildAt(2);
		Host.waitUntil(() -> ReflectionHelpers.getStaticField(Actions.class, "base_key") != null);
		row.findViewById(R.id.item_option_vote).performClick();
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// After the server accepts the vote, the row's votes label updates to 65.
		assertEquals("Voto contabilizado correctamente", toast());
		Host.waitUntil(() -> Host.text(row, R.id.item_votes).equals("65\nvotos"));

		row.findViewById(R.id.item_option_view).performClick();
		final DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// The details screen is built from the row's item, so it already shows 65. A second vote
		// from its menu is refused by the server as a repeat, and the count stays the same.
		assertEquals("65 votos", text(activity, R.id.details_votes));
		ShadowToast.reset();
		Host.clickMenu(activity, "Votar");
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error al realizar el voto, ya has votado esta noticia", toast());
		assertEquals("65 votos", text(activity, R.id.details_votes));

		// With base_key null, the vote fails without a request: the toast asking for a list
		// refresh is already there with no wait.
		ReflectionHelpers.setStaticField(Actions.class, "base_key", null);
		Host.clickMenu(activity, "Votar");
		assertEquals("Error al realizar el voto, actualiza la lista de noticias y vuelve a intentarlo", toast());
	}

	@Test
	public void unparseableDateAndMissingThumbnailShowFallbacks() {
		// This intent is built by hand rather than through the main list, so the server is started
		// here.
		Host.startServer();
		MeneameRssItem item = new MeneameRssItem();
		item.setId("3");
		item.setTitle("Sin fecha");
		item.setUrl("https://www.tecno.example/software-libre");
		item.setUser("carla");
		item.setDescription("Texto");
		// "ayer" is not a parseable date, so the age reads as unknown. The item has no thumbnail
		// URL, and the image view shows the placeholder colour.
		item.setPublicationDate("ayer");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
				.putExtra(Constants.ID_ARGUMENT, item);
		DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals("hace un tiempo desconocido", text(activity, R.id.pub_TextView));
		assertEquals(0xffe35614, centrePixel((ImageView) activity.findViewById(R.id.title_imageView)));
	}
}
