/*
 * Expandable list adapter for scene configuration, with device categories as groups and the
 * devices of each category as children. Both are read from a caller-owned category list and map.
 * Each child view is inflated from its category's layout and shows the device's icon, name, id and
 * area. Its controls write straight into the DeviceItem: a toggle sets the action to ON or OFF,
 * and for dimmable lights a check box and seek bar set fading and brightness. The remove button
 * deletes the device from its category's list, drops a category that becomes empty from both the
 * list and the map, and then refreshes the list. The list and the map must agree: every listed
 * category needs a list in the map.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.List;
import java.util.Map;

public class ScenePageDeviceListAdapter extends BaseExpandableListAdapter {
	/* context */
	private Activity context;

	/* colletion */
	private Map<DevCategory, List<DeviceItem>> colletion;
	/**
	 * Group order comes from this list; getGroup, getChild and getChildrenCount all index it, so
	 * each entry needs a list in the map.
	 */
	private List<DevCategory> category;

	/* constructor */
	public ScenePageDeviceListAdapter(Activity context,
			List<DevCategory> category,
			Map<DevCategory, List<DeviceItem>> colletion) {
		super();
		this.context = context;
		this.colletion = colletion;
		this.category = category;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Two-step lookup: the category at groupPosition, then the device at childPosition in its
		// list; e.g. group 1, child 0 gives the first device of the second category.
		return colletion.get(category.get(groupPosition)).get(childPosition);
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The index within the group, which shifts when an earlier device in the same group is
		// removed.
		return childPosition;
	}
	 
	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Final so the remove button and the control listeners capture the device shown in this
		// row.
		final DeviceItem dev = (DeviceItem) getChild(groupPosition, childPosition);
		LayoutInflater inflater = context.getLayoutInflater();
			final DevCategory devCate=(DevCategory) getGroup(groupPosition);
			// A fresh view is inflated whenever the category matches a case, so the controls never
			// carry listeners left from an earlier row.
			switch(devCate){
			case LIGHT:
				convertView = inflater.inflate(
						R.layout.scene_config_dev_list_child_item_light, null);
				break;
			case CURTAIN:
				convertView = inflater.inflate(
						R.layout.scene_config_dev_list_child_item_curtain, null);
				break;
			case SOCKET:
				convertView = inflater.inflate(
						R.layout.scene_config_dev_list_child_item_socket, null);
				break;
			case DIMMABLE_LIGHT:
				convertView = inflater.inflate(
						R.layout.scene_config_dev_list_child_item_dimmable_light, null);
				break;
			default:
				break;
			}
			
		// Every category layout must contain these ids, because they are read without checks.
		ImageView deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);
		deviceIcon.setImageResource(dev.getIcon());
		TextView devName = (TextView) convertView.findViewById(R.id.deviceTitle);
		devName.setText(dev.getName());
		TextView devId = (TextView) convertView.findViewById(R.id.deviceId);
		// The id and area are shown after fixed label prefixes.
		devId.setText("设备编号:"+dev.getId());
		TextView area = (TextView) convertView.findViewById(R.id.area);
		area.setText("所在区域:"+dev.getAreaName());
		
		Button removeBtn = (Button) convertView.findViewById(R.id.removeButton);
		removeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// remove device; drop the category once it is empty
				List<DeviceItem> list = colletion.get(devCate);
				list.remove(dev);
				// Removing the last device of a category, e.g. the only socket, also removes the
				// SOCKET group, so counts and lookups stay consistent.
				if(list.isEmpty()){
					colletion.remove(devCate);
					category.remove(devCate);
				}
				// The adapter's own notifyDataSetChanged makes the list query the groups and
				// children again.
				notifyDataSetChanged();
			}
		});
		// Every item in the DIMMABLE_LIGHT group must be a DimmableLightItem, or this cast throws.
		if(devCate==DevCategory.DIMMABLE_LIGHT){
			final DimmableLightItem dimmableLightItem=(DimmableLightItem) dev;
			
			CheckBox fadingInCheckBox=(CheckBox)convertView.findViewById(R.id.fadingInCheckBox);
			// The listener is attached before setChecked, so if the initial setChecked fires it
			// writes back the value just read.
			fadingInCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					dimmableLightItem.setFadingIn(isChecked);
				}
			});
			fadingInCheckBox.setChecked(dimmableLightItem.isFadingIn());
			
			final SeekBar brightnessSeekBar=(SeekBar)convertView.findViewById(R.id.brightnessSeekBar);
			brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Records the value at which the drag ended and logs it.
					dimmableLightItem.setBrightness(seekBar.getProgress());
					LogHelper.i( "", "onStopTrackingTouch:getProgress"+seekBar.getProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					// Every change is stored: a drag, the min/max buttons and the initial setProgress
					// below, which writes back the value just read.
					dimmableLightItem.setBrightness(progress);
				}
			});
			// ProgressBar clamps setProgress to its range, and onProgressChanged then stores the
			// clamped value; with a maximum of 100, a stored brightness of 150 would become 100.
			brightnessSeekBar.setProgress(dimmableLightItem.getBrightness());
			
			ImageButton brightnessMinButton=(ImageButton)convertView.findViewById(R.id.brightnessMinButton);
			brightnessMinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moving the bar to 0 goes through onProgressChanged, which stores the new
					// brightness.
					brightnessSeekBar.setProgress(0);
				}
			});
			
			ImageButton brightnessMaxButton=(ImageButton)convertView.findViewById(R.id.brightnessMaxButton);
			brightnessMaxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the seek bar's own maximum, so the stored brightness follows the
					// layout's range.
					brightnessSeekBar.setProgress(brightnessSeekBar.getMax());
				}
			});
		}else{
			ToggleButton togBtn=(ToggleButton)convertView.findViewById(R.id.togButton);
			// Any action other than ON, including null, shows the toggle unchecked.
			CliPtlActionBit act=dev.getAction();
			if(act==CliPtlActionBit.ON){
				togBtn.setChecked(true);
			}else{
				togBtn.setChecked(false);
			}
			
			// Attached after the initial setChecked, so binding a row never writes an action; only
			// user toggles do.
			togBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						dev.setAction(CliPtlActionBit.ON);
					}else{
						dev.setAction(CliPtlActionBit.OFF);
					}
				}
			});
		}
		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws if a listed category has no list in the map.
		return colletion.get(category.get(groupPosition)).size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	@Override
	public Object getGroup(int groupPosition) {
		// The group object is a DevCategory, which getChildView and getGroupView cast back.
		return category.get(groupPosition);
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	@Override
	public int getGroupCount() {
		return category.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// The category, not its position, so expanded groups stay with theirs after a removal.
		return category.get(groupPosition).ordinal();
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		DevCategory devCate = (DevCategory) getGroup(groupPosition);
		// Group views are reused when the list supplies one; only the label below changes.
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(
				R.layout.device_selection_list_group_item, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.deviceCategory);
		// The group label is the category's own display name.
		item.setText(devCate.getName());
		return convertView;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		// Child ids are positions, which a removal shifts.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child reports as selectable.
		return true;
	}
}
