/*
 * Builds one threshold item inside a caller-supplied LinearLayout and hands its taps to the
 * hosting Activity. The item shows a brightness threshold and whether its intro scene is
 * configured. The constructor casts the Activity to the listener, inflates the item, wires two
 * tappable rows, appends the item and fills its text once through notifyDataSetChanged. The
 * adapter keeps the SwOptThreshold and SwOptScenario references it was given. After the caller
 * changes them, it must call notifyDataSetChanged again for the text to follow.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.protocol.withgateway.SwOptScenario;
import cc.ralnero.smarthome.protocol.withgateway.SwOptThreshold;

public class LdThresholdListAdapter {
	/* logger */
	private static final String TAG = LdThresholdListAdapter.class
			.getSimpleName();

	/* context */
	private Activity context;

	/* view holder */
	private ViewHolder viewHolder;

	/* listener */
	private OnLdThresholdPropertyConfigListener listener;

	/* items */
	private final SwOptThreshold swOptThreshold;
	/**
	 * Read only in notifyDataSetChanged, to choose the intro scene label.
	 */
	private SwOptScenario swOptScenario;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param thresholdListView
	 * @param swOptThreshold
	 * @param swOptScenario
	 */
	public LdThresholdListAdapter(Activity context,
			LinearLayout thresholdListView, SwOptThreshold swOptThreshold,
			SwOptScenario swOptScenario) {
		super();
		this.context = context;
		this.swOptThreshold = swOptThreshold;
		this.swOptScenario = swOptScenario;
		try {
			// The Activity must implement OnLdThresholdPropertyConfigListener, or the constructor
			// throws ClassCastException before anything is inflated.
			this.listener = (OnLdThresholdPropertyConfigListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("");
		}

		// inflate view items
		View itemView = context.getLayoutInflater().inflate(
				R.layout.ld_threshold_item, thresholdListView, false);

		// init holder
		this.viewHolder = new ViewHolder();
		// Only the two text views are written later, so only they are kept for refreshing.
		this.viewHolder.thresholdValue = (TextView) itemView
				.findViewById(R.id.thresholdValue);
		this.viewHolder.introSceneTextView=(TextView)itemView.findViewById(R.id.introSceneTextView);
		

		View thresholdValueRow = itemView.findViewById(R.id.thresholdValueRow);
		thresholdValueRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the threshold object itself, so the listener can edit it in place and
				// then call notifyDataSetChanged.
				listener.onLdThresholdSetup(swOptThreshold);
			}
		});
		
		View introSceneRow = itemView
				.findViewById(R.id.introSceneRow);
		viewHolder.introSceneRow=introSceneRow;
		viewHolder.introSceneRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scene id is read at tap time, so a later change to the intro scene id is
				// picked up without rebuilding the item.
				listener.onLdSceneSetup(swOptThreshold.getIntroSceneId());
			}
		});

		// add to the list view
		thresholdListView.addView(itemView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// notify
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces the Activity set in the constructor; the click handlers read this field on each
	 * tap, so later taps reach the new listener.
	 */
	public void setListener(OnLdThresholdPropertyConfigListener listener) {
		this.listener = listener;
	}

	/**
	 * When data set change, use this function refresh the view
	 */
	public void notifyDataSetChanged() {
		// The constructor sets viewHolder before its own call, so in practice this skips only when
		// the threshold is null.
		if (this.swOptThreshold != null && this.viewHolder != null) {
			// Concatenating with an empty string turns the numeric threshold into display text.
			this.viewHolder.thresholdValue.setText(""
					+ this.swOptThreshold.getBrightnessThreshold());
			
			int introSceneId=swOptThreshold.getIntroSceneId();
			// swOptScenario must be non-null whenever swOptThreshold is, because it is
			// dereferenced here without a check.
			boolean isIntroConfiged=swOptScenario.isConfiged(introSceneId);
			// The configured state chooses between two fixed labels; the other label prompts a tap
			// on the intro scene row.
			if(isIntroConfiged){
				this.viewHolder.introSceneTextView.setText("已配置");
			}else{
				this.viewHolder.introSceneTextView.setText("请点击配置");
			}
		}
	}

	/**
	 * View items holder
	 */
	public static class ViewHolder {
		TextView thresholdValue;
		TextView introSceneTextView;
		View thresholdValueRow;
		View introSceneRow;
	}

	/**
	 * LdThreshold property configuration listener. When press the view,
	 * callback this interface function
	 */
	public interface OnLdThresholdPropertyConfigListener {
		void onLdThresholdSetup(SwOptThreshold swOptThreshold);

		void onLdSceneSetup(int sceneId);
	}
}
