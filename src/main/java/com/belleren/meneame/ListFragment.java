/*
 * Loads an RSS feed on a background thread and shows its items in an expandable list, switching
 * between progress, list, empty-text and failed-with-retry views. The arguments give the feed URL
 * and whether pull-to-refresh is on. With no arguments, the query comes from the host activity's
 * intent and the attacher from SearchActivity. The worker posts its results to a Handler, which
 * calls setData on the thread that created the fragment; a null list means failure. The loaded
 * items are saved in the instance state, so a recreated view shows them without fetching again.
 */
package com.belleren.meneame;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.belleren.meneame.actions.Actions;
import com.belleren.meneame.data.MeneameRssItem;
import com.belleren.meneame.data.MeneameRssReader;
import com.belleren.meneame.expandablelist.ActionSlideExpandableListView;
import com.belleren.meneame.pulltorefresh.PullToRefreshAttacher;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class ListFragment extends Fragment implements PullToRefreshAttacher.OnRefreshListener {

	/**
	 * Bundle key the worker thread uses to send results to the handler.
	 */
	public static String ARGUMENT_RESULTS = "ARGUMENT_RESULTS";
	private ArrayList<MeneameRssItem> mArticles;
	private PullToRefreshAttacher mPullToRefreshAttacher;

	/**
	 * Stays true when there are no arguments, so search results are always refreshable.
	 */
	boolean isRefreshable = true;

	enum load_status {
		loading, loaded, failed
	};

	/**
	 * On the failure path the bundle is empty, so results is null and setData shows the failed
	 * state.
	 */
	Handler getRSSDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final ArrayList<MeneameRssItem> results = msg.getData()
					.getParcelableArrayList(ARGUMENT_RESULTS);

			setData(results);
		}
	};

	public static Fragment newInstance(String pUrl, boolean pIsRefreshable) {
		Fragment fragment = new ListFragment();

		Bundle bundle = new Bundle();
		bundle.putString(Constants.URL_ARGUMENT, pUrl);
		bundle.putBoolean(Constants.REFRESHABLE_ARGUMENT, pIsRefreshable);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * setLoadingStatus and setData look up children here, so they need onCreateView to have run
	 * first.
	 */
	private View view;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_list, container, false);

		ActionSlideExpandableListView list = (ActionSlideExpandableListView) view
				.findViewById(R.id.actionSlideExpandableListView1);

		// An empty adapter is set at once so the list has one before any data arrives; setData
		// replaces it.
		CustomListAdapter adapter = new CustomListAdapter(getSupportActivity(),
				R.layout.list_item_main, new ArrayList<MeneameRssItem>());
		list.setAdapter(adapter);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		// No arguments means search mode, which takes the attacher from SearchActivity.INSTANCE.
		if (getArguments() == null)
			mPullToRefreshAttacher = SearchActivity.INSTANCE
					.getRefreshAttacher();
		else {
			isRefreshable = getArguments().getBoolean(Constants.REFRESHABLE_ARGUMENT,
					true);
			// When not refreshable, the attacher stays null; every later use is guarded by
			// isRefreshable.
			if (isRefreshable)
				mPullToRefreshAttacher = MainActivity.INSTANCE
						.getRefreshAttacher();
		}

		if (isRefreshable)
			mPullToRefreshAttacher.setRefreshableView(list, this);

		Button button = (Button) view.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				executeQuery();
			}
		});

		// Fetches only when nothing was saved. A failed load saved a null list, so it is fetched
		// again.
		if (savedInstanceState == null
				|| savedInstanceState
						.getParcelableArrayList(Constants.ARGUMENT) == null)
			executeQuery();
		else {
			ArrayList<MeneameRssItem> array = new ArrayList<MeneameRssItem>();
			for (Parcelable p : savedInstanceState
					.getParcelableArrayList(Constants.ARGUMENT)) {
				// Each saved Parcelable is cast back to an article.
				array.add((MeneameRssItem) p);
			}
			setData(array);
		}

		return view;
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putParcelableArrayList(Constants.ARGUMENT, mArticles);
	}

	public void onRefreshStarted(View view) {
		executeQuery();
	}

	public void executeQuery() {

		// Picks the same source as onCreateView: the intent query without arguments, the URL
		// argument otherwise.
		if (getArguments() == null)
			getRSSData(getSupportActivity().getIntent().getStringExtra(
					Constants.QUERY_ARGUMENT));
		else
			getRSSData(getArguments().getString(Constants.URL_ARGUMENT));

		Actions.getBasekey(Constants.NUM_KEY_ATTEMPTS);
	}

	public void setLoadingStatus(load_status status) {
		TextView textView = (TextView) view
				.findViewById(R.id.description_textView);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progressBar1);
		ActionSlideExpandableListView listView = (ActionSlideExpandableListView) view
				.findViewById(R.id.actionSlideExpandableListView1);

		// The empty-result text is hidden on every status change; setData shows it again only for
		// an empty list.
		textView.setVisibility(View.GONE);

		TextView textViewFailed = (TextView) view
				.findViewById(R.id.author_textView);
		Button button = (Button) view.findViewById(R.id.button1);

		switch (status) {
		case loading:
			textViewFailed.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		case loaded:
			textViewFailed.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			break;
		case failed:
			textViewFailed.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public void setData(ArrayList<MeneameRssItem> result) {
		// Stored even when null, so a failed load saves no list and the next view creation fetches
		// again.
		mArticles = result;
		if (result == null) {
			setLoadingStatus(load_status.failed);
		} else {
			ActionSlideExpandableListView list = (ActionSlideExpandableListView) view
					.findViewById(R.id.actionSlideExpandableListView1);

			CustomListAdapter adapter = new CustomListAdapter(getSupportActivity(),
					R.layout.list_item_main, result);
			list.setAdapter(adapter);

			// Stops the pull-to-refresh indicator started by onRefreshStarted.
			if (isRefreshable)
				mPullToRefreshAttacher.setRefreshComplete();

			setLoadingStatus(load_status.loaded);

			// An empty list counts as loaded but shows the description text in place of items.
			if (result.size() == 0) {
				TextView textView = (TextView) view
						.findViewById(R.id.description_textView);
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void getRSSData(final String url) {
		// Shows the progress view first, then fetches on a new thread so the network call stays
		// off the UI thread.
		this.setLoadingStatus(load_status.loading);

		class GetRSSDataThread extends Thread {

			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();

				try {
					MeneameRssReader rssReader = new MeneameRssReader(url);

					bundle.putParcelableArrayList(ARGUMENT_RESULTS,
							rssReader.getItems());
					message.setData(bundle);

					getRSSDataHandler.sendMessage(message);

				} catch (Exception e) {
					// An empty bundle yields null results, shown as failed
					message.setData(bundle);

					// Both paths send exactly one message, so the loading state always ends in
					// loaded or failed.
					getRSSDataHandler.sendMessage(message);
				}

			}
		}

		GetRSSDataThread thread = new GetRSSDataThread();
		thread.start();
	}
}
