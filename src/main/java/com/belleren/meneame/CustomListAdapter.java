/*
 * Builds one list row per article, reusing recycled rows through a ViewHolder stored in each row's
 * tag. Thumbnails load through BitmapManager at the size of the app icon, which also serves as the
 * placeholder. Each row's buttons open details, share the URL, open it in an external or in-app
 * browser, or vote. When a vote finishes, the callback refreshes the vote count with a quick fade
 * only if the row still shows the same article, which it checks through the count view's tag.
 */
package com.belleren.meneame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belleren.meneame.actions.Actions;
import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.utils.Callable;
import com.belleren.meneame.utils.DateConverter;

import java.util.Calendar;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.TextView;

public class CustomListAdapter extends ArrayAdapter<MeneameRssItem> {

	Context mContext;
	int layoutResourceId;
	/**
	 * The same list passed to the superclass, read by position in getView.
	 */
	List<MeneameRssItem> data = null;
	private final LayoutInflater inflater;
	private int mThumbWidth;
	private int mThumbHeight;
	private boolean mUseThumbnails;
	private SharedPreferences prefs;

	public CustomListAdapter(Context context, int layoutResourceId,
			List<MeneameRssItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		// The icon is decoded once: its width and height become the target size for every
		// thumbnail, and the bitmap becomes the loading placeholder.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_meneame);
		mThumbWidth = bmp.getWidth();
		mThumbHeight = bmp.getHeight();
		BitmapManager.INSTANCE.setPlaceholder(bmp);

		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read once at construction, so changing the thumbnail preference takes effect only with a
		// new adapter.
		mUseThumbnails = prefs.getBoolean(mContext.getString(R.string.THUMBNAILS_CHECKBOX), true);
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup parent) {
		View row = pConvertView;
		ViewHolder holder = null;

		// A fresh row is inflated and its views looked up once; a recycled row brings its
		// ViewHolder from its tag.
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_main, null);

			holder = new ViewHolder();
			holder.titleTextView = (TextView) row.findViewById(R.id.item_title);
			holder.subtitleTextView = (TextView) row
					.findViewById(R.id.item_subtitle);
			holder.thumbImageView = (ImageView) row
					.findViewById(R.id.item_thumb);
			holder.numVotesTextView = (TextView) row
					.findViewById(R.id.item_votes);
			holder.timeTextView = (TextView) row.findViewById(R.id.item_time);

			holder.descriptionButton = (ImageButton) row
					.findViewById(R.id.item_option_view);
			holder.shareButton = (ImageButton) row
					.findViewById(R.id.item_option_share);
			holder.browserButton = (ImageButton) row
					.findViewById(R.id.item_option_browser);
			holder.voteButton = (ImageButton) row
					.findViewById(R.id.item_option_vote);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		final MeneameRssItem article = data.get(pPosition);

		holder.titleTextView.setText(article.getTitle());
		holder.subtitleTextView.setText(article.getHost());
		holder.numVotesTextView.setText(Html.fromHtml(Integer.toString(article.getNumVotes()) + "<br>votos"));
		// Tells a vote that ends later whether this row still shows its article.
		holder.numVotesTextView.setTag(article);

		String elapsedTimeString = DateConverter.getElapsedTimeString(Calendar
				.getInstance().getTime(), DateConverter
				.stringDateToDate(article.getPublicationDate()));
		holder.timeTextView.setText("hace " + elapsedTimeString);

		// Listeners are set again on every bind, because a recycled row must act on the article
		// now at this position, which each listener captures.
		holder.descriptionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DetailsActivity.class);
				intent.putExtra(Constants.ID_ARGUMENT, article);
				mContext.startActivity(intent);
			}
		});

		holder.shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);

				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, article.getUrl());

				mContext.startActivity(Intent.createChooser(sharingIntent,
						"Compartir"));
			}
		});

		holder.browserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Read at click time, so a changed browser preference applies without rebuilding
				// the list.
				boolean use_external_browser = prefs.getBoolean(mContext.getString(R.string.WEBBROWSER_CHECKBOX), true);
				Uri uri = Uri.parse(article.getUrl());
				if ( use_external_browser ){  // User wants to use an external web browser application
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(article.getUrl()));
					mContext.startActivity(intent);
				} else {  // Use inner browser
					Intent navigator_intent = new Intent(mContext, NavigatorActivity.class);
					navigator_intent.putExtra(Constants.ARGUMENT, uri);
					mContext.startActivity(navigator_intent);
				}
			}
		});

		final ViewHolder final_holder = holder;
		holder.voteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The callback gets the count view, whose tag lets it check that the row still
				// shows this article.
				Actions.vote(mContext, article, new ModifiedCallable(article,
						final_holder.numVotesTextView));
			}
		});

		if (article.hasThumbnail() && mUseThumbnails) {
			BitmapManager.INSTANCE.loadBitmap(mContext,
					article.getThumbnailUrl(), holder.thumbImageView,
					mThumbWidth, mThumbHeight);
		} else {
			// Resets the image so a recycled row does not keep the thumbnail of the article it
			// showed before.
			holder.thumbImageView.setImageResource(R.drawable.ic_meneame);
		}

		return row;
	}

	/**
	 * Vote-completion callback that redraws one row's vote count from the article's current number
	 * of votes.
	 */
	private class ModifiedCallable implements Callable {

		private MeneameRssItem mArticle;
		private TextView mTextView;

		public ModifiedCallable(MeneameRssItem pArticle, TextView pTextView) {
			mArticle = pArticle;
			mTextView = pTextView;
		}

		@Override
		public void call() {
			// A row recycled for another article meanwhile already shows that article's count.
			if (mTextView.getTag() != mArticle)
				return;

			// Fades the count out over 250 ms and, with one reversed repeat, back in over 250 ms
			// more; the text is swapped at the repeat, while the view is fully transparent.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(250);
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					mTextView.setText(Html.fromHtml(Integer
							.toString(mArticle.getNumVotes()) + "<br>votos"));
		        }

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			mTextView.startAnimation(anim);
		}

	}

	/**
	 * Cached in each row's tag so getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		public TextView titleTextView;
		public TextView subtitleTextView;
		public TextView timeTextView;
		public TextView numVotesTextView;
		public ImageView thumbImageView;
		public ImageButton descriptionButton;
		public ImageButton shareButton;
		public ImageButton browserButton;
		public ImageButton voteButton;
	}

}
