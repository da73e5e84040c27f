package com.belleren.meneame.pulltorefresh;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tirar hacia abajo de una vista registrada que está arriba del todo inicia una actualización:
 * aparece una barra de progreso en lo alto de la Activity y se avisa al listener de la vista.
 * setRefreshComplete() la oculta; mientras dura, otro tirón no hace nada.
 */
public class PullToRefreshAttacher implements View.OnTouchListener {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	/** Distancia, en dp, que hay que arrastrar desde arriba. */
	private static final int PULL_DISTANCE_DP = 100;

	private final Activity mActivity;
	/**
	 * The keys are weak, so this map does not keep a view alive once it is gone.
	 */
	private final Map<View, OnRefreshListener> mListeners = new WeakHashMap<View, OnRefreshListener>();
	private final float mPullDistance;
	private View mHeader;
	private boolean mRefreshing = false;
	/** Donde empezó el tirón con la vista arriba del todo; NaN fuera de un gesto. */
	private float mStartY = Float.NaN;

	public PullToRefreshAttacher(Activity pActivity) {
		mActivity = pActivity;
		// Converts dp to pixels: at density 2.0 the pull needs 200 px, at 1.0 it needs 100 px.
		mPullDistance = PULL_DISTANCE_DP * pActivity.getResources().getDisplayMetrics().density;
	}

	public void setRefreshableView(View pView, OnRefreshListener pListener) {
		mListeners.put(pView, pListener);
		pView.setOnTouchListener(this);
	}

	public void setRefreshComplete() {
		mRefreshing = false;
		if (mHeader != null)
			mHeader.setVisibility(View.GONE);
	}

	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getActionMasked();
		// The end of a gesture clears the start point, so the next gesture gets a fresh one.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mStartY = Float.NaN;
		} else if (action == MotionEvent.ACTION_DOWN || Float.isNaN(mStartY) || !isAtTop(view)) {
			// Una lista puede recibir el gesto ya empezado, cuando lo intercepta a una fila.
			mStartY = event.getY();
		} else if (!mRefreshing && event.getY() - mStartY > mPullDistance) {
			// Set before the listener is called, so any pull during the refresh is ignored until
			// setRefreshComplete().
			mRefreshing = true;
			showHeader();
			// The listener is found by the touched view; only setRefreshableView installs this
			// touch listener, so the view has an entry.
			mListeners.get(view).onRefreshStarted(view);
		}
		// La vista sigue recibiendo el gesto (desplazamiento y pulsaciones).
		return false;
	}

	/**
	 * An empty list counts as being at the top. Otherwise the first item must be showing, with its
	 * top not above the top padding.
	 */
	private static boolean isAtTop(View view) {
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			return list.getChildCount() == 0
					|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return view.getScrollY() == 0;
	}

	private void showHeader() {
		// The header is created on first use and added over the content at Gravity.TOP; later
		// refreshes show the same bar again.
		if (mHeader == null) {
			ProgressBar bar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
			bar.setIndeterminate(true);
			((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(bar,
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
			mHeader = bar;
		}
		mHeader.setVisibility(View.VISIBLE);
	}
}
