package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.protocol.withgateway.SwOptThreshold;

/**
 * Puts a single threshold row into the given LinearLayout. The hosting Activity must implement
 * OnPtlConverterThresholdPropertyConfigListener.
 */
public class PtlConverterThresholdListAdapter {
	/* logger */
	private static final String TAG = PtlConverterThresholdListAdapter.class
			.getSimpleName();

	/* context */
	private Activity context;

	/* view holder */
	private ViewHolder viewHolder;

	/* listener */
	private OnPtlConverterThresholdPropertyConfigListener listener;

	/* items */
	private final SwOptThreshold swOptThreshold;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param thresholdListView
	 * @param swOptThreshold
	 */
	public PtlConverterThresholdListAdapter(Activity context,
			LinearLayout thresholdListView, SwOptThreshold swOptThreshold) {
		super();
		this.context = context;
		this.swOptThreshold = swOptThreshold;
		try {
			// Construction fails with ClassCastException unless the Activity implements the
			// listener. This happens before inflating.
			this.listener = (OnPtlConverterThresholdPropertyConfigListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("");
		}

		// inflate view items
		View itemView = context.getLayoutInflater().inflate(
				R.layout.ptlconverter_threshold_item, thresholdListView, false);

		// init holder
		this.viewHolder = new ViewHolder();
		this.viewHolder.thresholdValue = (TextView) itemView
				.findViewById(R.id.thresholdValue);

		View thresholdValueRow = itemView.findViewById(R.id.thresholdValueRow);
		thresholdValueRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands over the same object this adapter displays, so edits to it show after
				// notifyDataSetChanged.
				listener.onPtlConverterThresholdSetup(swOptThreshold);
			}
		});

		// add to the list view
		thresholdListView.addView(itemView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// notify
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces the listener taken from the Activity.
	 */
	public void setListener(OnPtlConverterThresholdPropertyConfigListener listener) {
		this.listener = listener;
	}

	/**
	 * When data set change, use this function refresh the view
	 */
	public void notifyDataSetChanged() {
		// Does nothing until a threshold is given. The brightness threshold is shown as plain
		// decimal text.
		if (this.swOptThreshold != null && this.viewHolder != null) {
			this.viewHolder.thresholdValue.setText(""
					+ this.swOptThreshold.getBrightnessThreshold());
		}
	}

	/**
	 * View items holder
	 */
	public static class ViewHolder {
		TextView thresholdValue;
		View thresholdValueRow;
	}

	/**
	 * Protocol converter threshold configuration listener. When press the view,
	 * callback this interface function
	 */
	public interface OnPtlConverterThresholdPropertyConfigListener {
		void onPtlConverterThresholdSetup(SwOptThreshold swOptThreshold);
	}
}
