/*
 * Builds a single settings item for one protocol converter. It shows the converter's type, brand,
 * model and baud rate, and each value sits on a row whose tap hands the same converter to the
 * Activity. The constructor casts the Activity to the listener, inflates the item, keeps its text
 * views and rows in a holder, wires the four rows, appends the item and fills the text once. After
 * the caller changes the converter, notifyDataSetChanged must be called for the item to show the
 * new values.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.protocol.withgateway.SwOptProtocolConverter;

public class ProtocolConverterListAdapter {
	/* logger */
	private static final String TAG = ProtocolConverterListAdapter.class
			.getSimpleName();

	/* context */
	private Activity context;

	/* view holder */
	private ViewHolder viewHolder;

	/* listener */
	private OnProtocolConverterConfigListener listener;

	/* items */
	private final SwOptProtocolConverter swOptProtocolConverter;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param converterListView
	 * @param swOptProtocolConverter
	 */
	public ProtocolConverterListAdapter(Activity context,
			LinearLayout converterListView,
			SwOptProtocolConverter swOptProtocolConverter) {
		super();
		this.context = context;
		this.swOptProtocolConverter = swOptProtocolConverter;
		try {
			// The Activity must implement OnProtocolConverterConfigListener, or construction fails
			// with ClassCastException before inflation.
			this.listener = (OnProtocolConverterConfigListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("");
		}

		// inflate view items
		View itemView = context.getLayoutInflater().inflate(
				R.layout.protocol_adapter_list_item, converterListView, false);

		// init holder
		this.viewHolder = new ViewHolder();
		// The four text views are looked up once here; every later refresh writes through these
		// references.
		this.viewHolder.typeTextView = (TextView) itemView
				.findViewById(R.id.typeTextView);
		this.viewHolder.brandTextView = (TextView) itemView
				.findViewById(R.id.brandTextView);
		this.viewHolder.modelTextView = (TextView) itemView
				.findViewById(R.id.modelTextView);
		this.viewHolder.baudRateTextView = (TextView) itemView
				.findViewById(R.id.baudRateTextView);

		this.viewHolder.typeRow = itemView.findViewById(R.id.typeRow);
		// The listener field is read on each tap, so a listener set through setListener applies to
		// later taps.
		this.viewHolder.typeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All four callbacks receive the same converter object; the callback alone decides
				// which property is being edited.
				listener.onTypeSelection(swOptProtocolConverter);
			}
		});

		this.viewHolder.brandRow = itemView.findViewById(R.id.brandRow);
		this.viewHolder.brandRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBrandSelection(swOptProtocolConverter);
			}
		});

		this.viewHolder.modelRow = itemView.findViewById(R.id.modelRow);
		this.viewHolder.modelRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onModelSelection(swOptProtocolConverter);
			}
		});

		this.viewHolder.baudRateRow = itemView.findViewById(R.id.baudRateRow);
		// The baud rate row follows the same pattern as the other three.
		this.viewHolder.baudRateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBaudRateSelection(swOptProtocolConverter);
			}
		});

		// add to the list view
		converterListView.addView(itemView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// notify
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces the Activity listener taken in the constructor.
	 */
	public void setListener(OnProtocolConverterConfigListener listener) {
		this.listener = listener;
	}

	/**
	 * When data set change, use this function refresh the view
	 */
	public void notifyDataSetChanged() {
		// viewHolder is always set by the time the constructor calls this, so the check skips only
		// a null converter.
		if (this.swOptProtocolConverter != null && this.viewHolder != null) {
			// Concatenation with an empty string renders a null type, brand or model as the text
			// "null" rather than failing.
			this.viewHolder.typeTextView.setText(""
					+ this.swOptProtocolConverter.getType());
			this.viewHolder.brandTextView.setText(""
					+ this.swOptProtocolConverter.getBrand());
			this.viewHolder.modelTextView.setText(""
					+ this.swOptProtocolConverter.getModel());
			// getBaudRate is dereferenced through toString, so it must be non-null, unlike the
			// three values above.
			this.viewHolder.baudRateTextView.setText(""
					+ this.swOptProtocolConverter.getBaudRate().toString());
		}
	}

	/**
	 * View items holder
	 */
	public static class ViewHolder {
		TextView typeTextView;
		TextView brandTextView;
		TextView modelTextView;
		TextView baudRateTextView;
		View typeRow;
		View brandRow;
		View modelRow;
		View baudRateRow;
	}

	/**
	 * Protocol converter configuration listener. When press the view,
	 * callback this interface function
	 */
	public interface OnProtocolConverterConfigListener {
		void onTypeSelection(SwOptProtocolConverter swOptProtocolConverter);

		void onBrandSelection(SwOptProtocolConverter swOptProtocolConverter);

		void onModelSelection(SwOptProtocolConverter swOptProtocolConverter);

		void onBaudRateSelection(SwOptProtocolConverter swOptProtocolConverter);
	}
}
