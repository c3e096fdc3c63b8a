/*
 * Stand-in for EcoGalleryAdapterView of the EcoGallery widget library, which no registry serves.
 * A horizontally scrolling row with one child per adapter item; a tap selects an item. Only what
 * the app calls.
 */
package us.feras.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Unlike the library's view, which extends ViewGroup, recycles its children and selects whichever
 * item a scroll or fling leaves at the centre, this stub builds a child for every adapter item
 * inside a HorizontalScrollView, and scrolling never changes the selection; only a tap or an
 * adapter change does.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends HorizontalScrollView {
	public static final int INVALID_POSITION = -1;

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	private final LinearLayout row;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};
	private final Runnable selectionNotifier = new Runnable() {
		@Override
		public void run() {
			notifySelection();
		}
	};

	private T adapter;
	private OnItemSelectedListener listener;
	private int selectedPosition = INVALID_POSITION;
	private int notifiedPosition = INVALID_POSITION;

	public EcoGalleryAdapterView(Context context) {
		super(context);
		row = createRow(context);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = createRow(context);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		row = createRow(context);
	}

	private LinearLayout createRow(Context context) {
		setHorizontalScrollBarEnabled(false);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return row;
	}

	/**
	 * Shows one child per item. A non-empty adapter starts with its first item selected, which
	 * the listener hears about once the view's queue runs, as with a platform AdapterView.
	 */
	public void setAdapter(T adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		selectedPosition = INVALID_POSITION;
		notifiedPosition = INVALID_POSITION;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		populate();
	}

	public T getAdapter() {
		return adapter;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the children from the adapter, reusing the old child at each position. */
	private void populate() {
		int count = adapter == null ? 0 : adapter.getCount();
		View[] old = new View[row.getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = row.getChildAt(i);
		}
		row.removeAllViews();
		for (int i = 0; i < count; i++) {
			final int position = i;
			View child = adapter.getView(i, i < old.length ? old[i] : null, row);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
				}
			});
			row.addView(child);
		}
		if (selectedPosition >= count) {
			selectedPosition = count - 1;
		} else if (selectedPosition == INVALID_POSITION && count > 0) {
			selectedPosition = 0;
		}
		select(selectedPosition);
	}

	private void select(int position) {
		selectedPosition = position;
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).setSelected(i == position);
		}
		if (position != INVALID_POSITION) {
			View child = row.getChildAt(position);
			smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
		}
		removeCallbacks(selectionNotifier);
		post(selectionNotifier);
	}

	/** Tells the listener when the selection differs from the one it was last told. */
	private void notifySelection() {
		if (listener == null || selectedPosition == notifiedPosition) {
			return;
		}
		notifiedPosition = selectedPosition;
		if (selectedPosition == INVALID_POSITION) {
			listener.onNothingSelected(this);
		} else {
			listener.onItemSelected(this, row.getChildAt(selectedPosition), selectedPosition,
					adapter.getItemId(selectedPosition));
		}
	}
}
