/*
 * Shows a read-only expandable list of devices grouped by category, one header per entry of the
 * caller's category list and one row per device in the matching map list. Each row holds an icon,
 * name, id and area name, filled differently for DeviceItem and SwitchItem children. For switches
 * the area is looked up by room id through Area.getAreaItem, with a fallback label when nothing is
 * found.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.DeviceInf;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.DevCategory;

import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends BaseExpandableListAdapter {

	private Activity context;
	/**
	 * The wildcards let callers pass maps whose lists hold any DeviceInf subtype; the adapter only
	 * reads from them.
	 */
	private Map<DevCategory, ? extends List<? extends DeviceInf>> collection;
	private List<DevCategory> category;

	public DeviceListAdapter(Activity context, List<DevCategory> category,
			Map<DevCategory, ? extends List<? extends DeviceInf>> collection) {
		this.context = context;
		this.collection = collection;
		this.category = category;
	}

	@Override
	public DeviceInf getChild(int groupPosition, int childPosition) {
		// Typed as DeviceInf so getChildView can branch on the concrete type without an extra
		// cast.
		return collection.get(category.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A new row is inflated for every child and convertView is not reused.
		View view = context.getLayoutInflater().inflate(
				R.layout.device_list_child_item, null);
		
		ImageView deviceIcon = (ImageView) view
				.findViewById(R.id.deviceIcon);
		
		TextView title = (TextView) view
				.findViewById(R.id.deviceTitle);

		TextView devId = (TextView) view
				.findViewById(R.id.deviceId);

		TextView areaName = (TextView) view.findViewById(R.id.area);
		
		DeviceInf obj = getChild(groupPosition, childPosition);
		// A child that is neither a DeviceItem nor a SwitchItem keeps the layout's default icon
		// and texts.
		if(obj instanceof DeviceItem) {
			DeviceItem dev = (DeviceItem)obj;
			deviceIcon.setImageResource(dev.getIcon());
			title.setText(dev.getName());
			devId.setText("设备编号:" + dev.getId());
			areaName.setText("所在区域:" + dev.getAreaName());
		} else if(obj instanceof SwitchItem) {
			SwitchItem sw = (SwitchItem)obj;
			deviceIcon.setImageResource(sw.getSwitchType().getIconId());
			title.setText(sw.getName());
			devId.setText("设备编号:" + sw.getId());
			// A switch stores a room id instead of an area name; a null lookup keeps the fallback
			// name.
			AreaItem area = Area.getAreaItem(sw.getRoomId());
			String name = "未知";
			if(area != null)
				name = area.getName();
			areaName.setText("所在区域:" + name);
		}
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return collection.get(category.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return category.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return category.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		DevCategory devCate = (DevCategory) getGroup(groupPosition);
		// Group headers are recycled and inflated only when no convertView is supplied.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.device_selection_list_group_item, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.deviceCategory);
		item.setText(devCate.getName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
