/*
 * Downloads one article's comments RSS feed in a background task and shows the comments as
 * inflated views in a vertical layout, one page at a time. setData builds the first page through
 * setView when the data arrives. Later pages come from the "more" button or a pull on the details
 * scroll view: addData appends the page, then showMoreButton rebuilds the button with the new
 * remaining count. mPage and mShownComments track progress through mComments, and mMap keeps every
 * built comment view by its order number so links inside comments can scroll to it. Links are
 * rewritten into handlers that open a user dialog, jump to a comment, start a tag search or open a
 * viewer, while a loading/loaded/failed status switches between progress bar, list and a retry
 * button.
 */
package com.belleren.meneame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.belleren.meneame.data.MeneameRssComment;
import com.belleren.meneame.data.MeneameRssCommentsReader;
import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.pulltorefresh.PullToRefreshAttacher;
import com.belleren.meneame.utils.CommentThumbCatcher;
import com.belleren.meneame.utils.DateConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class CommentsFragment extends Fragment implements PullToRefreshAttacher.OnRefreshListener {

	/**
	 * The three display states that setLoadingStatus maps onto the visibility of the progress bar,
	 * the list, the failure text and the retry button.
	 */
	enum load_status {
		loading, loaded, failed
	};

	private LinearLayout list;
	private ArrayList<MeneameRssComment> mComments;
	private ImageGetter mImageGetter;
	private MeneameRssItem mArticle;
	/**
	 * Zero-based index of the last page added to the list; onCreateView resets it and addData
	 * raises it before slicing.
	 */
	private int mPage;
	/**
	 * Number of comment views added so far; showMoreButton compares it with the list size to
	 * decide whether any comments remain.
	 */
	private int mShownComments;
	private int mCommentsPerPage;
	private View view;
	private boolean mLoadCommentsThumbnails;
	/**
	 * Comment views built so far, keyed by comment order number and filled in createCommentView.
	 * Comment-jump links read it, so only comments on pages already shown can be reached, and a
	 * repeated order number replaces the earlier view.
	 */
	Map<Integer, View> mMap;
	private CommentsFragment INSTANCE;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private Button mMoreButton;
	/**
	 * Latest download task, kept so onDestroyView can cancel it; each executeQuery call overwrites
	 * it.
	 */
	private GetRSSDataTask mTask;

	/**
	 * The article is stored under ARGUMENT, and onCreateView reads it back to build the feed
	 * query, so the fragment needs to be created this way.
	 */
	public static Fragment newInstance(MeneameRssItem pArticle) {
		CommentsFragment f = new CommentsFragment();

		Bundle bdl = new Bundle();
		bdl.putParcelable(Constants.ARGUMENT, pArticle);

		f.setArguments(bdl);

		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	    // Saving the downloaded list lets onCreateView rebuild without a new download; the paging
	    // state is not saved, so the restored view starts again at the first page.
	    bundle.putParcelableArrayList(Constants.ARGUMENT, mComments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		INSTANCE = this;
		
		// Paging state is reset each time the view is built, because the layout being filled is a
		// new, empty one.
		mMap = new HashMap<Integer, View>();
		mPage = 0;
		mShownComments = 0;

		mArticle = getArguments().getParcelable(Constants.ARGUMENT);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mLoadCommentsThumbnails = prefs.getBoolean(getString(R.string.COMMENTS_THUMBNAILS_CHECKBOX), true);
		// The page size is stored as a string preference and parsed here, falling back to the
		// default resource string.
		mCommentsPerPage = Integer.parseInt(prefs.getString(R.string.COMMENTS_LIST, getString(R.string.default_comments_number)));
		
		view = inflater.inflate(R.layout.fragment_comments, container, false);
		list = (LinearLayout) view.findViewById(R.id.comments_layout);
		mImageGetter = new ImageGetter(getSupportActivity());
		// The host must be a DetailsActivity, which supplies the pull-to-refresh attacher that
		// setData later wires to the scroll view for paging.
		mPullToRefreshAttacher = ((DetailsActivity) getSupportActivity()).getRefreshAttacher();

		// Button
		final Button button = (Button) view.findViewById(R.id.button1);
		// This retry button is visible only in the failed state and runs the download again.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executeQuery();
			}
		});

		// On restore, each Parcelable is copied into a typed list and setData then follows the
		// same path as a finished download.
		if (savedInstanceState != null
				&& savedInstanceState
						.getParcelableArrayList(Constants.ARGUMENT) != null) {
			// Restore last state
			ArrayList<MeneameRssComment> array = new ArrayList<MeneameRssComment>();
			for ( Parcelable p : savedInstanceState.getParcelableArrayList(Constants.ARGUMENT) ){
				array.add( (MeneameRssComment) p );
			}
			setData( array );
		} else {
			executeQuery();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A download still running has no view left to show its result in.
		if (mTask != null) mTask.cancel(true);
	}

	public void executeQuery() {
		// A new task is created on every call, since an AsyncTask instance can run only once; the
		// article id is appended to the feed query.
		mTask = (GetRSSDataTask) new GetRSSDataTask()
				.execute("http://www.meneame.net/comments_rss2.php?id=" + mArticle.getId());
	}

	public void showMoreButton() {
		// With 45 comments and 20 per page, the label says 25 more after the first page and 5 more
		// after the second; after the third, 45 equals the list size and no button is added. The
		// button is appended after the page's views, so it stays last.
		if (mShownComments != mComments.size()) {
			// Add "see more" button
			final Button more_button = new Button(getSupportActivity());
			mMoreButton = more_button;
			more_button.setText("Hay " + (mComments.size() - mShownComments)
					+ " comentarios más, pulsa para verlos");
			more_button.setTextAppearance(getSupportActivity(),
					R.style.Holo_TextAppearance_Small_Light);
			more_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The next page is added first so the count is current; this button is then
					// removed and showMoreButton appends a new one below the new comments if any
					// remain.
					addData();
					list.removeView(more_button);
					showMoreButton();
				}
			});
			list.addView(more_button);
		}
	}

	public void setData(ArrayList<MeneameRssComment> result) {
		mComments = result;
		// Null means the download threw, since doInBackground returns null on any exception; an
		// empty list is a success.
		if (result == null) {
			setLoadingStatus(load_status.failed);
		} else {
			setView(list);
			setLoadingStatus(load_status.loaded);
			// Con los comentarios ya cargados, tirar del scroll muestra la siguiente página.
			mPullToRefreshAttacher.setRefreshableView(
					getSupportActivity().findViewById(R.id.details_scrollView), this);
			// The no-comments text is made visible after setLoadingStatus(loaded), which hides it,
			// so this order must be kept.
			if (result.size() == 0) {
				TextView descriptionTextView = (TextView) view.findViewById(R.id.description_textView);
				descriptionTextView.setVisibility(View.VISIBLE);
			} else {
				showMoreButton();
			}
		}
	}

	/**
	 * Advances to the next page before slicing: with 20 per page and 45 comments, page 1 covers 20
	 * to 40 and page 2 covers 40 to 45. Called again after the last page, the start index is kept
	 * at the list size, so nothing is added.
	 */
	protected void addData() {
		mPage++;
		List<MeneameRssComment> comments_sublist = mComments.subList(Math.min(mPage
				* mCommentsPerPage, mComments.size()), Math.min((mPage + 1) * mCommentsPerPage,
				mComments.size()));
		mShownComments += comments_sublist.size();
		for (MeneameRssComment comment : comments_sublist) {
			list.addView(createCommentView(comment));
		}
	}

	protected void setView(LinearLayout pLayout) {
		// Called from setData with mPage at 0, so it shows indices 0 up to min(page size, list
		// size); 45 comments at 20 per page gives 0 to 20.
		List<MeneameRssComment> comments_sublist = mComments.subList(mPage
				* mCommentsPerPage, Math.min((mPage + 1) * mCommentsPerPage,
				mComments.size()));
		mShownComments += comments_sublist.size();
		for (MeneameRssComment comment : comments_sublist) {
			pLayout.addView(createCommentView(comment));
		}
	}

	protected View createCommentView(final MeneameRssComment pComment) {
		View comment_layout = getLayoutInflater().inflate(
				R.layout.list_comment_item, null);

		// Elapsed time between now and the comment's date string, shown after the author in the
		// title.
		String elapsedTimeString = DateConverter.getElapsedTimeString(Calendar
				.getInstance().getTime(), DateConverter
				.stringDateToDate(pComment.getDate()));

		// Title
		TextView titleTextView = (TextView) comment_layout
				.findViewById(R.id.title_textView);

		StringBuilder title_string_builder = new StringBuilder();
		title_string_builder.append("<b>#");
		title_string_builder.append(pComment.getOrder());
		// The author link's href is "@" followed by the name, a form setLink routes to the user
		// dialog instead of a web page.
		title_string_builder.append("</b> por <b><a href=\"@");
		title_string_builder.append(pComment.getAuthor());
		title_string_builder.append("\">");
		title_string_builder.append(pComment.getAuthor());
		title_string_builder.append("</a></b> hace <b>");
		title_string_builder.append(elapsedTimeString);
		title_string_builder.append("</b>");

		CharSequence title_sequence = Html.fromHtml(
				title_string_builder.toString(), null, null);

		SpannableStringBuilder strBuilder2 = new SpannableStringBuilder(
				title_sequence);

		URLSpan[] urls = strBuilder2.getSpans(0, title_sequence.length(),
				URLSpan.class);

		for (URLSpan span : urls) {
			setLink(strBuilder2, span);
		}
		titleTextView.setText(strBuilder2);
		titleTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Votes
		TextView votesTextView = (TextView) comment_layout
				.findViewById(R.id.comment_votes);
		// Karma
		TextView karmaTextView = (TextView) comment_layout
				.findViewById(R.id.comment_karma);
		// Zero votes gets a text label instead of a bold zero.
		if (pComment.getVotes() == 0) {
			votesTextView.setText("Sin votos");
		} else {
			votesTextView.setText(Html.fromHtml("<b>" + pComment.getVotes()
					+ "</b> votos"));
		}
		karmaTextView.setText(Html.fromHtml("<b>" + pComment.getKarma()
				+ "</b> karma"));

		// Content
		TextView textTextView = (TextView) comment_layout
				.findViewById(R.id.comment_textView);

		// mImageGetter resolves the body's img tags from the app's assets.
		CharSequence sequence = Html.fromHtml(pComment.getText(), mImageGetter, null);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

		URLSpan[] urls2 = strBuilder.getSpans(0, sequence.length(),
				URLSpan.class);

		for (URLSpan span : urls2) {
			setLink(strBuilder, span);
		}

		textTextView.setText(strBuilder);
		textTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Registered under the order number, so a story link ending in that number scrolls here.
		mMap.put(pComment.getOrder(), comment_layout);

		// Avatar
		ImageView avatarImageView = (ImageView) comment_layout
				.findViewById(R.id.comment_imageView);
		avatarImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserInfoDialog userDialog = UserInfoDialog
						.newInstance(pComment.getAuthor());
				userDialog.show(getSupportActivity().getSupportFragmentManager(),
						"dialog");
			}
		});
		// The thumbnail preference is read once in onCreateView; when it is off, the avatar view
		// is removed from the layout.
		if (mLoadCommentsThumbnails) {
			CommentThumbCatcher
					.setAvatarThumbnail(INSTANCE.getSupportActivity(),
							pComment.getId(), avatarImageView);
		} else {
			avatarImageView.setVisibility(View.GONE);
		}

		return comment_layout;
	}

	/**
	 * Replaces a URLSpan with a ClickableSpan over the same range and flags, so a click runs this
	 * routing instead of the span's default open-URL action. The branches are tried in order:
	 * user, comment jump, tag search, the "#0" text, then any other URL.
	 */
	protected void setLink(final SpannableStringBuilder strBuilder,
			final URLSpan span) {

		final ScrollView scrollview = ((ScrollView) getSupportActivity()
				.findViewById(R.id.details_scrollView));

		final int start = strBuilder.getSpanStart(span);
		final int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				String url = span.getURL();
				// The last path segment is parsed as a number: a story link ending in /3 gives 3,
				// while one ending in a word gives -1 and falls through to the later branches.
				String[] splitted_url = url.split("/");

				int num;
				try {
					num = Integer.parseInt(splitted_url[splitted_url.length - 1]);
				} catch (NumberFormatException e) {
					num = -1;
				}
				if (url.startsWith("@")) {
					// User info
					UserInfoDialog userDialog = UserInfoDialog
							.newInstance(url.substring(1));
					userDialog.show(
							getSupportActivity().getSupportFragmentManager(),
							"dialog");
				} else if (url.startsWith("http://www.meneame.net/story/")
						&& num != -1) {

					// Only comments already built are in mMap; a link to one not yet shown does
					// nothing.
					if (mMap.containsKey(num)) {
						// Go to comment
						mMap.get(num).requestFocus();

						final int finalnum = num;
						// Scrolling is posted so it runs after the focus change has been
						// processed, using the target view's current top within the scroll view
						// (its own getTop() is relative to the comments layout).
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								Rect target = new Rect();
								scrollview.offsetDescendantRectToMyCoords(mMap.get(finalnum), target);
								scrollview.smoothScrollTo(0, target.top);
							}
						});
					}
				} else if (url.startsWith("/search.php")) {
					// Extracts the tag between "%23" (an encoded '#') and the next '&', or the end
					// of the URL when no '&' follows.
					int query_start = url.indexOf("%23") + 3;
					int query_end = url.indexOf("&", query_start);
					if (query_end == -1) query_end = url.length();
					String real_query = url.substring(query_start,
							query_end);
					// The search screen gets the tag both as readable text and as a comments RSS
					// query with the tag URI-encoded and results ordered by date.
					Intent intent = new Intent(INSTANCE.getSupportActivity(),
							SearchActivity.class);
					intent.putExtra(
							Constants.READABLE_QUERY_ARGUMENT,
							real_query);
					intent.putExtra(
							Constants.QUERY_ARGUMENT,
							"http://www.meneame.net/rss2.php?w=comments&q="
									+ Uri.encode(real_query) + "&o=date");
					startActivity(intent);
				} else if ("#0"
						.equals(strBuilder.subSequence(start, end).toString())) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							scrollview.smoothScrollTo(0, 0);
						}
					});
				} else {
					// Any other link goes to whatever app handles ACTION_VIEW for that URI.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(span.getURL()));
					startActivity(i);
				}
			}
		};
		// Start, end and flags were read while the old span was still attached; the new span is
		// set at that range before the old one is removed, leaving one handler.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * Hides the description text in every state, so callers that need it shown must set it
	 * afterwards.
	 */
	public void setLoadingStatus(load_status status) {
		TextView textView = (TextView) view
				.findViewById(R.id.description_textView);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progressBar1);
		LinearLayout list = (LinearLayout) view
				.findViewById(R.id.comments_layout);

		// Update UI (only comments fragment, list items)
		textView.setVisibility(View.GONE);
		TextView textViewFailed = (TextView) view
				.findViewById(R.id.author_textView);
		Button button = (Button) view.findViewById(R.id.button1);
		switch (status) {
		case loading:
			textViewFailed.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			break;
		case loaded:
			textViewFailed.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			break;
		case failed:
			textViewFailed.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			break;
		}
	}

	private class GetRSSDataTask extends
			AsyncTask<String, Void, ArrayList<MeneameRssComment>> {

		@Override
		protected ArrayList<MeneameRssComment> doInBackground(String... urls) {
			ArrayList<MeneameRssComment> items = null;
			try {
				// Create RSS reader
				MeneameRssCommentsReader mRssReader = new MeneameRssCommentsReader(
						urls[0]);
				items = mRssReader.getItems();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}

		@Override
		protected void onPreExecute() {
			setLoadingStatus(load_status.loading);
		}

		@Override
		protected void onPostExecute(ArrayList<MeneameRssComment> result) {
			// Runs on the UI thread; for a task cancelled in onDestroyView, AsyncTask calls
			// onCancelled instead, so setData does not touch a destroyed view.
			super.onPostExecute(result);
			setData(result);
		}
	}

	/**
	 * Loads an img tag's picture from the app's assets using only the last path segment of its
	 * source, so a source ending in /a.png opens asset "a.png"; a missing asset returns null.
	 */
	private class ImageGetter implements Html.ImageGetter {

		private Context mContext;
		public ImageGetter(Context pContext) {
			mContext = pContext;
		}
	   @Override   
	   public Drawable getDrawable(String source) {
		   Drawable d = null;
	      String[] strings = source.split("/");
	      String filename = strings[strings.length - 1];
	 
	      try {              
	         InputStream stream = mContext.getAssets().open(filename);
	         d = Drawable.createFromStream(stream, null); 
	         stream.close();
	      } catch(IOException e){
	    	 return d;
	      }
	 
	      // Width is fixed at 24 px and height keeps the aspect ratio: a 48×32 image is bounded to
	      // 24×16.
	      d.setBounds(0, 0, 24, (int) (24f * ((float)d.getIntrinsicHeight() / (float) d.getIntrinsicWidth())));
	 
	      return d;      
	   }
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull adds the next page just as the button does; past the last page it adds nothing.
		addData();
		// El botón "ver más" se rehace al final con la cuenta nueva, como al pulsarlo.
		list.removeView(mMoreButton);
		showMoreButton();
		// Ends the pull indicator once the page is added.
		mPullToRefreshAttacher.setRefreshComplete();
	}
}
