/*
 * Builds one row per threshold inside a caller-supplied LinearLayout when constructed, and keeps
 * each row's views in a ViewHolder keyed by its threshold. notifyDataSetChanged rewrites every
 * row's texts from the current threshold data, so callers change the thresholds or scenario first
 * and then call it. Row clicks go to an OnExThresholdPropertyConfigListener, which is the Activity
 * itself unless setListener replaces it. Rows are created only in the constructor, so a threshold
 * added to the list later gets no row.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.protocol.withgateway.SwOptExistenceSensorAction.SupportedPort;
import cc.ralnero.smarthome.protocol.withgateway.SwOptScenario;
import cc.ralnero.smarthome.protocol.withgateway.SwOptThreshold;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExThresholdListAdapter {
	private final static String TAG = ExThresholdListAdapter.class.getSimpleName();
	private Activity context;
	/**
	 * A HashMap, so finding a row depends on each threshold's equals and hashCode staying the same
	 * after it is stored.
	 */
	private Map<SwOptThreshold, ViewHolder> viewMap;
	private List<SwOptThreshold> thresholds;
	/**
	 * The full port list is passed unchanged to every onExActionSelection callback.
	 */
	private final List<SupportedPort> ports;
	private SwOptScenario swOptScenario;
	private OnExThresholdPropertyConfigListener listener;
	
	/**
	 * One callback per clickable row: threshold value, output ports, and entry or exit scene.
	 */
	public interface OnExThresholdPropertyConfigListener {
		public void onExThresholdSetup(SwOptThreshold threshold);
		public void onExActionSelection(SwOptThreshold threshold, List<SupportedPort> ports);
		public void onExSceneSetup(int sceneId);
	}
	
	public ExThresholdListAdapter(Activity context, LinearLayout thresholdListView,
			List<SwOptThreshold> thresholds, List<SupportedPort> ports,
			SwOptScenario swOptScenario) {
		this.context = context;
		this.thresholds = thresholds;
		this.ports = ports;
		this.swOptScenario = swOptScenario;
		
		try {
			// The Activity must implement the listener interface; if it does not, construction
			// fails with a ClassCastException.
			listener = (OnExThresholdPropertyConfigListener)context;
		} catch(ClassCastException e) {
			throw new ClassCastException("");
		}
		
		viewMap = new HashMap<>();
		
		Iterator<SwOptThreshold> iter = this.thresholds.iterator();
		while(iter.hasNext()) {
			// Final so the four click listeners of this row are bound to this threshold.
			final SwOptThreshold threshold = iter.next();
			
			// Inflated with attachToRoot false so the view is not added yet; addView below adds it
			// with full width and wrap-content height.
			View itemView = context.getLayoutInflater().inflate(R.layout.ex_threshold_item,
					thresholdListView, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.thresholdTitleTextView = (TextView)itemView.findViewById(R.id.thresholdTitleTextView);
			viewHolder.thresholdValue = (TextView)itemView.findViewById(R.id.thresholdValue);
			viewHolder.portTextView = (TextView)itemView.findViewById(R.id.portTextView);
			viewHolder.introSceneTextView = (TextView)itemView.findViewById(R.id.introSceneTextView);
			viewHolder.outroSceneTextView = (TextView)itemView.findViewById(R.id.outroSceneTextView);
			viewHolder.thresholdValueRow = itemView.findViewById(R.id.thresholdValueRow);
			viewHolder.thresholdValueRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onExThresholdSetup(threshold);
				}
			});
			viewHolder.portRow = itemView.findViewById(R.id.portRow);
			viewHolder.portRow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onExActionSelection(threshold, ports);
				}
			});
			viewHolder.introSceneRow = itemView.findViewById(R.id.introSceneRow);
			viewHolder.introSceneRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The scene id is read at click time, so a later change to the threshold's
					// entry scene id is used.
					listener.onExSceneSetup(threshold.getIntroSceneId());
				}
			});
			viewHolder.outroSceneRow = itemView.findViewById(R.id.outroSceneRow);
			viewHolder.outroSceneRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onExSceneSetup(threshold.getOutroSceneId());
				}
			});
			thresholdListView.addView(itemView, new LinearLayout
					.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			viewMap.put(threshold, viewHolder);
		}
		
		// Fills all rows once so they show data right after construction.
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the Activity listener set in the constructor; rows created earlier use the new one
	 * because their click handlers read the field when clicked.
	 */
	public void setListener(OnExThresholdPropertyConfigListener listener) {
		this.listener = listener;
	}
	
	public void notifyDataSetChanged() {
		Iterator<SwOptThreshold> iter = thresholds.iterator();
		while(iter.hasNext()) {
			SwOptThreshold threshold = iter.next();
			ViewHolder viewHolder = viewMap.get(threshold);
			// Thresholds without a stored row are skipped instead of failing.
			if(viewHolder != null) {
				viewHolder.thresholdTitleTextView.setText(
						"门限" + threshold.getId());
				viewHolder.thresholdValue.setText(
						"" + threshold.getBrightnessThreshold());
				
				String hint = "";
				// Port hint: zero actions gives the placeholder, one gives its toString, several
				// are joined, e.g. ports A and B build "A、B、" and the last character is dropped,
				// giving "A、B".
				int size = threshold.getCurrentAction().size();
				if(size == 0) {
					hint = "无";
				} else if(size == 1){
					hint = threshold.getCurrentAction().get(0).toString();
				} else {
					Iterator<SupportedPort> iterPort = threshold
							.getCurrentAction().iterator();
					while(iterPort.hasNext()) {
						SupportedPort supportedPort = iterPort.next();
						hint = hint + supportedPort.toString() +  "、"; 
					}
					
					// drop the trailing separator
					hint = hint.substring(0, hint.length() - 1);
					
				}
				viewHolder.portTextView.setText(hint);
				
				// Entry and exit labels each show whether swOptScenario reports that scene id as
				// configured.
				boolean isIntroConfiged = swOptScenario
						.isConfiged(threshold.getIntroSceneId());
				if(isIntroConfiged) {
					viewHolder.introSceneTextView.setText("已配置");
				} else {
					viewHolder.introSceneTextView.setText("请点击配置");
				}
				boolean isOutroConfiged = swOptScenario
						.isConfiged(threshold.getOutroSceneId());
				if(isOutroConfiged) {
					viewHolder.outroSceneTextView.setText("已配置");
				} else {
					viewHolder.outroSceneTextView.setText("请点击配置");
				}
			}
		}
	}
	
	/**
	 * Its fields are package-private and are set only in the constructor loop above.
	 */
	public static class ViewHolder {
		TextView thresholdTitleTextView;
		TextView thresholdValue;
		TextView portTextView;
		TextView introSceneTextView;
		TextView outroSceneTextView;
		
		View thresholdValueRow;
		View portRow;
		View introSceneRow;
		View outroSceneRow;
	}
}
