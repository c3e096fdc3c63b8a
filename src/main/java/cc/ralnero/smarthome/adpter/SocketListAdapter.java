/*
 * Feeds an expandable list where each group is an area from areaItems and its children are the
 * sockets that socketMap holds for that area. Group rows show the area name. Child rows show a
 * socket's icon, name, id and area name, plus a toggle. Pressing the toggle sends an on or off
 * control command for that socket's id and area id through Command.ctlDevice. It then flips the
 * toggle back, so the button still shows the state it had before the tap.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;

import java.util.List;
import java.util.Map;

public class SocketListAdapter extends BaseExpandableListAdapter {

	private Activity context;
	private Map<AreaItem, List<SocketItem>> socketMap;
	/**
	 * Group order comes from this list, and each area in it must also be a key in socketMap.
	 * Otherwise getChild and getChildrenCount throw a NullPointerException when they look up that
	 * area's sockets.
	 */
	private List<AreaItem> areaItems;
	
	public SocketListAdapter(Activity context,
			List<AreaItem> areaList,
			Map<AreaItem, List<SocketItem>> socketMap) {
		super();
		this.context = context;
		this.socketMap = socketMap;
		this.areaItems = areaList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Finds the area by group position, then the socket by child position within that area's
		// list.
		return socketMap.get(areaItems.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only the position inside the area's list, so the same id repeats across
		// groups.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final SocketItem dev = (SocketItem) getChild(groupPosition, childPosition);
		LayoutInflater inflater = context.getLayoutInflater();  
		View view = inflater.inflate(R.layout.area_detail_list_child_item_light, null);  
		// Copied into finals so the click listener below addresses this exact socket, which is
		// identified by the pair of id and area id, not by id alone.
		final int id = dev.getId();
		final int areaId = dev.getAreaId();
		ImageView img = (ImageView) view.findViewById(R.id.deviceIcon);
		img.setImageResource(dev.getIcon());
		TextView item = (TextView)view.findViewById(R.id.deviceTitle);
		item.setText(dev.getName());
		TextView devId = (TextView)view.findViewById(R.id.deviceId);
		devId.setText("设备编号:"+id);
		TextView area = (TextView)view.findViewById(R.id.area);
		area.setText("所在区域:"+dev.getAreaName());
		

		final ToggleButton togBtn = (ToggleButton)view.findViewById(R.id.togButton);
		// The toggle starts from the socket's stored on/off state.
		togBtn.setChecked(dev.isTurnOn());
		
		togBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
			}
		});
		
		togBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// ToggleButton flips its checked state before it calls the click listener, so
				// isChecked here is the state the user asked for: checked sends ON and unchecked
				// sends OFF.
				boolean isChecked = togBtn.isChecked();
				CliPtlAction action = isChecked ? CliPtlAction.ON : CliPtlAction.OFF;
		        // After the command, toggle() below flips the button back, so the displayed state
		        // returns to what it was before the tap instead of following it.
		        Command.ctlDevice(CliPtlDevType.SOCKET, id, areaId, action);
				
				// 手动更改 checked 状态
				togBtn.toggle();
			}
		});
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns the size of the area's socket list; an empty list gives a group with no
		// children.
		return socketMap.get(areaItems.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return areaItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return areaItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		AreaItem areaItem = (AreaItem) getGroup(groupPosition);
		// Group rows reuse convertView when the list supplies one and inflate a new layout only
		// otherwise.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.device_selection_list_group_item, null);
		}
		
		TextView item = (TextView) convertView.findViewById(R.id.deviceCategory);
		String name = areaItem.getName();
		item.setText(name);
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
