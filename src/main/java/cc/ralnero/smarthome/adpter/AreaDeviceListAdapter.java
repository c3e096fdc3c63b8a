/*
 * Shows an expandable list in which each group is a device category and each child is one device
 * of that category, with a layout and controls picked by the category. The caller's category list
 * sets the group order, and its map supplies each group's devices, so every listed category must
 * be a key in the map. Light and socket toggles, curtain buttons and the brightness bar send
 * requests through Command.ctlDevice or Command.configBrightness. They never store a new state in
 * the device item, so a row changes only when the list is redrawn from updated items.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.List;
import java.util.Map;

public class AreaDeviceListAdapter extends BaseExpandableListAdapter {

	private Activity context;
	/**
	 * Devices per category, read on every getChild and getChildrenCount call; a listed category
	 * with no entry gives a null list there.
	 */
	private Map<DevCategory, List<DeviceItem>> colletion;
	/**
	 * Index in this list is the group position and also the group id returned by getGroupId.
	 */
	private List<DevCategory> category;

	public AreaDeviceListAdapter(Activity context,
			List<DevCategory> category,
			Map<DevCategory, List<DeviceItem>> colletion) {
		this.context = context;
		this.colletion = colletion;
		this.category = category;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return colletion.get(category.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions inside one group, so the same id repeats across groups.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		DevCategory devCategory = (DevCategory) getGroup(groupPosition);
		final DeviceItem dev = (DeviceItem) getChild(groupPosition, childPosition);
		LayoutInflater inflater = context.getLayoutInflater();
		
		// A new row is inflated on every call and any convertView is replaced, so each row gets
		// fresh listeners bound to the current device.
		switch(devCategory) {
		case LIGHT:
			convertView = inflater.inflate(R.layout.area_detail_list_child_item_light, null);
			break;
		case CURTAIN:
			convertView = inflater.inflate(R.layout.area_detail_list_child_item_curtain, null);
			break;
		case SOCKET:
			convertView = inflater.inflate(R.layout.area_detail_list_child_item_socket, null);
			break;
		case DIMMABLE_LIGHT:
			convertView = inflater.inflate(R.layout.area_detail_list_child_item_dimmable_light, null);
			break;
		}

		// Copied into finals so the anonymous listeners below can still address this device after
		// getChildView has returned.
		final int id = dev.getId();
		final int areaId = dev.getAreaId();

		ImageView deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);
		deviceIcon.setImageResource(dev.getIcon());
		
		TextView item = (TextView) convertView.findViewById(R.id.deviceTitle);
		item.setText(dev.getName());

		TextView devId = (TextView) convertView.findViewById(R.id.deviceId);
		devId.setText("设备编号:" + id);
		
		TextView area = (TextView) convertView.findViewById(R.id.area);
		area.setText("所在区域:" + dev.getAreaName());
		
		if(devCategory == DevCategory.LIGHT) {
			final ToggleButton togBtn = (ToggleButton) convertView
					.findViewById(R.id.togButton);

			// Shows the state stored in the LightItem; this is the only place the light toggle's
			// checked state is set from data.
			togBtn.setChecked(((LightItem)dev).isTurnOn());
			
			togBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				}
			});
			
			// The state is only changed by the device's feedback, so the click's own toggle is undone
			togBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// When onClick runs, the button has already flipped, so isChecked is the
					// requested state: a row showing off is tapped, isChecked is true, ON is sent,
					// then toggle() puts it back to off until fresh data is drawn.
					CliPtlAction action = (togBtn.isChecked() ? CliPtlAction.ON : CliPtlAction.OFF);
					Command.ctlDevice(CliPtlDevType.LIGHT, id, areaId, action);
					togBtn.toggle();
				}
			});
		}
		
		if(devCategory == DevCategory.DIMMABLE_LIGHT) {
			DimmableLightItem lightItem = (DimmableLightItem) dev;
			
			final SeekBar brightnessSeekBar = (SeekBar) convertView.findViewById(R.id.brightnessSeekBar);
			// The listener is set before setProgress below, so showing the stored brightness only
			// logs through onProgressChanged and sends no command, since onStopTrackingTouch runs
			// only after a touch drag.
			brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Brightness is sent once, when the finger is lifted, rather than for each
					// step while dragging.
					Command.configBrightness(areaId, id, seekBar.getProgress());
					LogHelper.i("", "onStopTrackingTouch");
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					LogHelper.i("", "onProgressChanged");
				}
			});
			brightnessSeekBar.setProgress(lightItem.getCurrentBrightness());
			
			ImageButton brightnessMinButton = (ImageButton) convertView.findViewById(R.id.brightnessMinButton);
			brightnessMinButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The value sent is read back from the bar after it is set, so the command
					// carries what the bar actually holds.
					brightnessSeekBar.setProgress(0);
					Command.configBrightness(areaId, id, brightnessSeekBar.getProgress());
				}
			});
			ImageButton brightnessMaxButton = (ImageButton) convertView.findViewById(R.id.brightnessMaxButton);
			brightnessMaxButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps to whatever maximum the layout gives the bar and sends that value.
					brightnessSeekBar.setProgress(brightnessSeekBar.getMax());
					Command.configBrightness(areaId, id, brightnessSeekBar.getProgress());
				}
			});
		}
		
		if(devCategory == DevCategory.CURTAIN) {
			CurtainItem curtain = (CurtainItem) dev;
			Button onButton = (Button) convertView.findViewById(R.id.onButton);
			Button offButton = (Button) convertView.findViewById(R.id.offButton);
			// Highlights the button matching the stored curtain state; any other state, such as
			// STOP, leaves both buttons normal.
			if(curtain.getState() == CliPtlAction.ON) {
				onButton.setBackgroundResource(R.drawable.button_pressed);
				offButton.setBackgroundResource(R.drawable.button_normal);
			} else if(curtain.getState() == CliPtlAction.OFF) {
				onButton.setBackgroundResource(R.drawable.button_normal);
				offButton.setBackgroundResource(R.drawable.button_pressed);
			} else {
				onButton.setBackgroundResource(R.drawable.button_normal);
				offButton.setBackgroundResource(R.drawable.button_normal);
			}
					
			// Curtain buttons only send ON, STOP or OFF; their highlight follows the stored state
			// on the next redraw, not the click.
			onButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Command.ctlDevice(CliPtlDevType.CURTAIN, id, areaId, CliPtlAction.ON);
				}
			});
			Button stopBtn = (Button) convertView.findViewById(R.id.stopButton);
			stopBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Command.ctlDevice(CliPtlDevType.CURTAIN, id, areaId, CliPtlAction.STOP);
				}
			});
			offButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Command.ctlDevice(CliPtlDevType.CURTAIN, id, areaId, CliPtlAction.OFF);
				}
			});
		}
		
		// Same click-and-revert toggle as the light row, with the checked state from SocketItem
		// and commands sent as SOCKET.
		if(devCategory == DevCategory.SOCKET) {
			final ToggleButton togBtn = (ToggleButton) convertView
					.findViewById(R.id.togButton);

			togBtn.setChecked(((SocketItem)dev).isTurnOn());
			
			togBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				}
			});
			
			togBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CliPtlAction action = (togBtn.isChecked() ? CliPtlAction.ON : CliPtlAction.OFF);
					Command.ctlDevice(CliPtlDevType.SOCKET, id, areaId, action);
					togBtn.toggle();
				}
			});
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same map lookup as getChild, so both must agree on the category list and map.
		return colletion.get(category.get(groupPosition)).size();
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
		// Unlike child rows, group headers reuse convertView and inflate only when none is given.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.device_selection_list_group_item, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.deviceCategory);
		String name = devCate.getName();
		// The lock marker is appended only to the light category header, and only while that
		// category reports no-disturb.
		if(devCate == DevCategory.LIGHT && devCate.isNoDisturb()) {
			name += "(已锁定)";
		}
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
