/*
 * Overrides only the child rows of DeviceListAdapter, so the groups and the data lookup stay with
 * the parent class. Each child row shows a device's icon, name, id, area and chosen state.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.model.DevCategory;

import java.util.List;
import java.util.Map;

/**
 * One group per category as in DeviceListAdapter, one row per device, with a check box showing
 * whether the device is chosen. The page flips the choice in onChildClick. Every category in the
 * list needs a key in collection.
 */
public class DeviceSelectionListAdapter extends DeviceListAdapter {

	private Activity context;

	public DeviceSelectionListAdapter(Activity context, List<DevCategory> category,
			Map<DevCategory, List<DeviceItem>> collection) {
		super(context, category, collection);
		this.context = context;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is never reused, so nothing from an
		// earlier row carries over into this one.
		View view = context.getLayoutInflater().inflate(
				R.layout.device_selection_list_child_item, null);

		ImageView deviceIcon = (ImageView) view.findViewById(R.id.deviceIcon);
		TextView title = (TextView) view.findViewById(R.id.deviceTitle);
		TextView devId = (TextView) view.findViewById(R.id.deviceId);
		TextView areaName = (TextView) view.findViewById(R.id.area);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

		// getChild comes from DeviceListAdapter. The cast holds because every list in collection
		// is typed as DeviceItem.
		DeviceItem dev = (DeviceItem) getChild(groupPosition, childPosition);
		deviceIcon.setImageResource(dev.getIcon());
		title.setText(dev.getName());
		// The labels are fixed Chinese prefixes followed by the device's id and area name.
		devId.setText("设备编号:" + dev.getId());
		areaName.setText("所在区域:" + dev.getAreaName());
		// The check box only mirrors dev.isChosen(), so a flipped choice shows once the page
		// refreshes the list.
		checkBox.setChecked(dev.isChosen());

		return view;
	}
}
