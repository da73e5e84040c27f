/*
 * Shows one article passed in the launching intent as a parcelable extra: its title, thumbnail,
 * author link and avatar, vote and karma counts, elapsed publication time and HTML description,
 * with a comments fragment added below. The two link texts open either an external browser or
 * NavigatorActivity, chosen by a boolean preference that defaults to true. The options menu shares
 * the article URL or starts a vote. The vote passes a ModifiedCallable to Actions.vote; when that
 * callable runs, it blinks the votes view and rewrites its count. The pull-to-refresh attacher
 * built in onCreate is handed out through getRefreshAttacher.
 */
package com.belleren.meneame;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belleren.meneame.actions.Actions;
import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.pulltorefresh.PullToRefreshAttacher;
import com.belleren.meneame.utils.Callable;
import com.belleren.meneame.utils.DateConverter;
import com.belleren.meneame.utils.UserDataCatcher;

import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.TextView;

public class DetailsActivity extends Activity {

	private MeneameRssItem article;
	private TextView votesTextView;

	/**
	 * Instance field, not static, set to this in onCreate.
	 */
	public DetailsActivity INSTANCE;
	PullToRefreshAttacher mPullToRefreshAttacher;

	public DetailsActivity() {
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		INSTANCE = this;

		// Tirar del scroll revela la siguiente página de comentarios (CommentsFragment).
		mPullToRefreshAttacher = new PullToRefreshAttacher(this);

		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_details);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setIcon(
				this.getResources().getDrawable(R.drawable.ic_meneame));

		// Every view setup below dereferences this article, so an intent without the extra leaves
		// it null and the getTitle call throws.
		article = getIntent().getParcelableExtra(Constants.ID_ARGUMENT);

		ScrollView scrollview = (ScrollView) this
				.findViewById(R.id.details_scrollView);

		// setOverScrollMode exists only from Gingerbread (API 9) on, hence the version guard.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			scrollview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		TextView title = (TextView) this.findViewById(R.id.title_textView);
		title.setText(article.getTitle());

		ImageView image = (ImageView) this.findViewById(R.id.title_imageView);

		TextView url = (TextView) findViewById(R.id.details_url_textView);
		// The "#" anchor only makes the text look like a link; the click listener below decides
		// where it goes.
		url.setText((Html.fromHtml("<a href=\"#\">Ver noticia original</a>")));
		url.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preference is read on each click, so a settings change applies without
				// recreating the activity; when unset, the external browser is used.
				boolean use_external_browser = prefs.getBoolean(
						getString(R.string.WEBBROWSER_CHECKBOX), true);

				Uri uri = Uri.parse(article.getUrl());

				if (use_external_browser) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(article.getUrl()));
					startActivity(intent);
				}

				else {
					Intent navigator_intent = new Intent(
							DetailsActivity.this, NavigatorActivity.class);
					navigator_intent.putExtra(Constants.ARGUMENT, uri);
					startActivity(navigator_intent);
				}
			}
		});

		TextView url_meneame = (TextView) findViewById(R.id.deatils_meneame_textView);
		url_meneame
				.setText((Html.fromHtml("<a href=\"#\">Ver en meneame.net</a>")));
		url_meneame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean use_external_browser = prefs.getBoolean(
						getString(R.string.WEBBROWSER_CHECKBOX), true);

				Uri uri = Uri.parse(article.getMeneameUrl());

				if (use_external_browser) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				}

				else {
					Intent navigator_intent = new Intent(
							DetailsActivity.this, NavigatorActivity.class);
					navigator_intent.putExtra(Constants.ARGUMENT, uri);
					startActivity(navigator_intent);
				}
			}
		});

		// The user name serves as both href and link text, so each span's URL is the user name
		// rather than a real address.
		CharSequence user_sequence = Html.fromHtml("por <b><a href=\""
				+ article.getUser() + "\">" + article.getUser()
				+ "</a></b>");
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(
				user_sequence);
		// Search for all URL spans and replace all spans with our own
		// clickable spans
		URLSpan[] urls = strBuilder.getSpans(0, user_sequence.length(),
				URLSpan.class);
		// Each URLSpan is swapped for a ClickableSpan that opens UserInfoDialog for that user,
		// instead of letting the system follow the href.
		for (final URLSpan span : urls) {
			int start = strBuilder.getSpanStart(span);
			int end = strBuilder.getSpanEnd(span);
			int flags = strBuilder.getSpanFlags(span);
			ClickableSpan clickable = new ClickableSpan() {
				public void onClick(View view) {
					UserInfoDialog userDialog = UserInfoDialog
							.newInstance(span.getURL());
					userDialog.show(DetailsActivity.this
							.getSupportFragmentManager(), "dialog");
				}
			};
			// The replacement takes the same start, end and flags before the original is removed,
			// so it covers exactly the same characters.
			strBuilder.setSpan(clickable, start, end, flags);
			strBuilder.removeSpan(span);
		}

		TextView author = (TextView) this.findViewById(R.id.author_textView);
		author.setText(strBuilder);
		// make links work
		author.setMovementMethod(LinkMovementMethod.getInstance());

		votesTextView = (TextView) this.findViewById(R.id.details_votes);
		votesTextView.setText((Html.fromHtml("<b>" + article.getNumVotes()
				+ "</b> votos")));

		TextView karma = (TextView) this.findViewById(R.id.details_karma);
		karma.setText((Html.fromHtml("<b>" + article.getKarma() + "</b> karma")));

		TextView publication = (TextView) findViewById(R.id.pub_TextView);

		// A date that cannot be parsed comes back null and is shown as an unknown time instead of
		// an elapsed one.
		Date pubDate = DateConverter.stringDateToDate(article
				.getPublicationDate());
		if (pubDate == null)
			publication.setText("hace un tiempo desconocido");
		else {
			Calendar cal = Calendar.getInstance();
			// Elapsed time is measured from the current moment, taken when the activity is
			// created.
			Date date = cal.getTime();
			publication.setText("hace "
					+ DateConverter.getElapsedTimeString(date, pubDate));
		}

		// Articles without a thumbnail show the app icon instead.
		if (article.hasThumbnail())
			BitmapManager.INSTANCE.loadBitmap(this, article.getThumbnailUrl(),
					image, 50, 50);
		else
			image.setImageResource(R.drawable.ic_meneame);

		TextView description = (TextView) this
				.findViewById(R.id.details_description_textView);
		description.setText(Html.fromHtml(article.getDescription()));

		ImageView avatarImageView = (ImageView) this
				.findViewById(R.id.author_imageView);

		// Only the avatar view is passed; the other four targets are null.
		UserDataCatcher.setUserData(this, article.getUser(), avatarImageView,
				null, null, null, null);

		avatarImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserInfoDialog userDialog = UserInfoDialog
						.newInstance(article.getUser());
				userDialog.show(DetailsActivity.this
						.getSupportFragmentManager(), "dialog");
			}
		});

		final String COMMENTS_TAG = "COMMENTS_TAG";
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the tagged fragment itself, so this check
		// keeps a second comments list from being added.
		if (fm.findFragmentByTag(COMMENTS_TAG) == null) {
			CommentsFragment listFragment = (CommentsFragment) CommentsFragment
					.newInstance(article);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.details_fragment_layout, listFragment, COMMENTS_TAG);
			ft.commit();
		}
	}

	/**
	 * Returns null if called before onCreate has built the attacher.
	 */
	public PullToRefreshAttacher getRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share text is the article URL. createChooser makes the system show the app picker
		// each time, rather than reusing a default app.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, article.getUrl());
		menu.add("Compartir")
				.setIntent(Intent.createChooser(intent, "Compartir"))
				.setIcon(R.drawable.ic_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add("Votar").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				// The callable carries the votes view so the displayed count can be refreshed once
				// Actions.vote calls it back.
				Actions.vote(DetailsActivity.this, article, new ModifiedCallable(
						article, votesTextView));
				return true;
			}
		}).setIcon(R.drawable.ic_vote)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean value;
		switch (item.getItemId()) {
		// CLEAR_TOP closes the activities above an existing MainActivity in the task rather than
		// stacking a new copy on top.
		case android.R.id.home:
			final Intent intent = new Intent(this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
			break;
		}

		return value;
	}

	/**
	 * Runs the visual update after a vote: a fade out and back in of the votes view, with the new
	 * count drawn while it is hidden.
	 */
	private class ModifiedCallable implements Callable {

		private MeneameRssItem mArticle;
		private TextView mTextView;

		public ModifiedCallable(MeneameRssItem pArticle, TextView pTextView) {
			mArticle = pArticle;
			mTextView = pTextView;
		}

		public void call() {
			// Opaque to transparent over 250 ms, then one reversed repeat, so the whole blink
			// lasts 500 ms.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(250);
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				// The repeat fires when the view is fully transparent, so the new count fades in
				// instead of appearing abruptly; it reads the outer article, not mArticle.
				public void onAnimationRepeat(Animation animation) {
					mTextView.setText((Html.fromHtml("<b>"
							+ article.getNumVotes() + "</b> votos")));
				}

				public void onAnimationEnd(Animation animation) {
				}
			});
			mTextView.startAnimation(anim);
		}
	}
}
