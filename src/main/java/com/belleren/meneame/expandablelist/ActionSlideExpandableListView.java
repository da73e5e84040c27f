/*
 * Wraps the caller's adapter so that each row's R.id.expandable area is visible only for the one
 * open position, and row clicks open or close that area. The wrapper forwards count, items, ids
 * and data-set observers to the inner adapter and changes nothing but that area's visibility after
 * the inner getView, so each bind of a recycled row sets it right again. mOpenPosition is the only
 * shared state: toggle writes it and getView reads it.
 */
package com.belleren.meneame.expandablelist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belleren.meneame.R;

/**
 * Lista cuyas filas esconden su zona de acciones (la vista R.id.expandable) hasta que se pulsa la
 * fila; entonces se abre deslizándose y se cierra la que estuviera abierta. Los botones de esa zona
 * conservan los listeners que les pone el adaptador.
 */
public class ActionSlideExpandableListView extends ListView {

	/**
	 * Adapter position whose action area is open, or INVALID_POSITION when none is; no more than
	 * one position is open at a time.
	 */
	private int mOpenPosition = INVALID_POSITION;

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				toggle(row, position);
			}
		});
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// Positions in a new adapter may refer to different items, so every row starts closed.
		mOpenPosition = INVALID_POSITION;
		super.setAdapter(new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View row = adapter.getView(position, convertView, parent);
				// Runs on every bind, so a recycled view that was left open for another position
				// is hidden again here.
				row.findViewById(R.id.expandable).setVisibility(
						position == mOpenPosition ? VISIBLE : GONE);
				return row;
			}

			// Observers go straight to the inner adapter so that its notifyDataSetChanged reaches
			// this list.
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}
		});
	}

	private void toggle(View row, int position) {
		// Turns the open adapter position into a child index. When that row is off screen, or
		// nothing is open (-1 minus the first position), the index is out of range and getChildAt
		// returns null, so only a visible row is closed here and getView closes the rest.
		View open = getChildAt(mOpenPosition - getFirstVisiblePosition());
		if (mOpenPosition != INVALID_POSITION && open != null)
			open.findViewById(R.id.expandable).setVisibility(GONE);
		// A second click on the open row only closes it: open position 2, click 2, and the state
		// goes back to INVALID_POSITION with no animation.
		if (mOpenPosition == position) {
			mOpenPosition = INVALID_POSITION;
			return;
		}
		mOpenPosition = position;
		View actions = row.findViewById(R.id.expandable);
		actions.setVisibility(VISIBLE);
		actions.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in));
	}
}
