/*
 * Builds one settings row per PortItem in a LinearLayout, in list order, and routes taps to an
 * optional listener. Each row has an enable toggle and name, area and device id rows. The
 * constructor inflates each row, keeps its text views in viewMap keyed by the PortItem, and then
 * fills every row through notifyDataSetChanged. A refresh walks portItems and looks up each
 * holder, so an item added to the list after construction gets no row and is skipped. The enable
 * toggle writes the disabled flag back into its PortItem and hides that row's three settings.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.PortItem;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PortListAdapter {
	/* logger */
	private static final String TAG = PortListAdapter.class.getSimpleName();

	/* context */
	private Activity context;

	/* mapping */
	private List<PortItem> portItems;
	/**
	 * A HashMap, so PortItem equals and hashCode decide the lookups; for two equal items the later
	 * holder replaces the earlier one.
	 */
	private Map<PortItem, ViewHolder> viewMap;

	/* listener */
	private OnPortPropertySelectionListener listener;

	/**
	 * Port view holder
	 */
	public static class ViewHolder {
		TextView portNameTextView;
		TextView portAreaTextView;
		TextView deviceIdTextView;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param portListView
	 * @param ports
	 */
	public PortListAdapter(Activity context, LinearLayout portListView,
			List<PortItem> ports) {
		super();
		this.context = context;
		this.portItems = ports;

		this.viewMap = new HashMap<PortItem, PortListAdapter.ViewHolder>();
		// The caller's list is stored by reference and walked again on every refresh.
		Iterator<PortItem> iter = this.portItems.iterator();
		while (iter.hasNext()) {
			// Final so each row's anonymous listeners capture their own port.
			final PortItem port = iter.next();

			// inflate view items
			View itemView = context.getLayoutInflater().inflate(
					R.layout.port_config_item, portListView, false);

			// port title
			TextView portTitleTextView = (TextView) itemView
					.findViewById(R.id.portNumTextView);

			// port name
			TextView portNameTextView = (TextView) itemView
					.findViewById(R.id.portNameTextView);

			// area selection
			TextView portAreaTextView = (TextView) itemView
					.findViewById(R.id.portAreaTextView);

			// device id selection
			TextView deviceIdTextView = (TextView) itemView
					.findViewById(R.id.deviceNumTextView);

			final View areaSelectionView = itemView
					.findViewById(R.id.portAreaRow);
			final View deviceIdSelectionView = itemView
					.findViewById(R.id.deviceNumRow);
			final View portNameRow = itemView.findViewById(R.id.portNameRow);
			
			/* enable or disable */
			ToggleButton enablePortCheckbox = (ToggleButton) itemView
				.findViewById(R.id.enablePortCheckbox);
			// The handler is attached before setChecked below, so the initial state can run
			// through it as well.
			enablePortCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A checked toggle means enabled, so the disabled flag is stored inverted.
						port.setDisabled(!isChecked);
						// GONE, unlike INVISIBLE, also frees the hidden rows' space.
						int visibility = isChecked ? View.VISIBLE : View.GONE;
						areaSelectionView.setVisibility(visibility);
						deviceIdSelectionView.setVisibility(visibility);
						portNameRow.setVisibility(visibility);
						// During construction the current port is not yet in viewMap, so this
						// refresh updates only the rows built before it.
						notifyDataSetChanged();
					}
			});
			// CompoundButton fires the handler only when the new state differs from the current
			// one, so row visibility is set here only in that case.
			enablePortCheckbox.setChecked(!port.isDisabled());
						
			portNameRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps before setListener do nothing.
					if (listener != null) {
						listener.onPortNameInput(port);
					}
				}
			});

			areaSelectionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPortAreaSelection(port);
					}
					// Logs the port id on every area tap, whether or not a listener is set.
					LogHelper.i(TAG, port.getId() + "");
				}
			});

			deviceIdSelectionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPortDeviceIdSelection(port);
					}
				}
			});

			// init port title
			portTitleTextView.setText("端口" + port.getId());

			// holder
			ViewHolder portHolder = new ViewHolder();
			portHolder.portNameTextView = portNameTextView;
			portHolder.portAreaTextView = portAreaTextView;
			portHolder.deviceIdTextView = deviceIdTextView;

			// add to the list view
			portListView.addView(itemView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The holder is registered only after the row is added; notifyDataSetChanged skips
			// items that have no holder.
			this.viewMap.put(port, portHolder);
		}

		// notify
		this.notifyDataSetChanged();
	}

	/**
	 * Can be called after construction; the click handlers read the field on each tap.
	 */
	public void setListener(OnPortPropertySelectionListener listener) {
		this.listener = listener;
		
	}

	/**
	 * When data set change, refresh the views
	 */
	public void notifyDataSetChanged() {
		Iterator<PortItem> iter = this.portItems.iterator();
		while (iter.hasNext()) {
			PortItem port = iter.next();
			// Null for items that were not in the list at construction time.
			ViewHolder portHolder = this.viewMap.get(port);
			if (portHolder != null) {
				// port name
				String portName = port.getName();
				// A port with no name shows a tap prompt instead.
				if (portName != null) {
					portHolder.portNameTextView.setText(portName);
				} else {
					portHolder.portNameTextView.setText("请点击填写");
				}

				// area config
				String areaName = Area.queryAreaName(port.getRoomId());
				// A null result from Area.queryAreaName for the port's room id shows a selection
				// prompt instead.
				if (areaName != null) {
					portHolder.portAreaTextView.setText(areaName);
				} else {
					portHolder.portAreaTextView.setText("请点击选择");
				}

				// device id
				if (port.getDeviceId() != PortItem.INVALID) {
					// Any value other than PortItem.INVALID is shown as decimal text, e.g. device
					// id 5 shows as "5"; INVALID shows a selection prompt.
					portHolder.deviceIdTextView.setText(Integer.toString(port
							.getDeviceId()));
				} else {
					portHolder.deviceIdTextView.setText("请点击选择");
				}
			}
		}
	}

	/**
	 * Port property selection listener. When press a port row,
	 * callback this interface function
	 */
	public interface OnPortPropertySelectionListener {
		void onPortNameInput(PortItem port);

		void onPortAreaSelection(PortItem port);

		void onPortDeviceIdSelection(PortItem port);
	}
}
