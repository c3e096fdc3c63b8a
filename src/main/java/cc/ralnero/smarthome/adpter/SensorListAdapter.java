/*
 * Passes the categories and their switch lists straight to DeviceListAdapter and adds no behaviour
 * of its own, so grouping and row binding are all inherited.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;

import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.DevCategory;

import java.util.List;
import java.util.Map;

/**
 * One group per switch category, one row per switch, shown as DeviceListAdapter shows a switch.
 * Every category in the list needs a key in collection.
 */
public class SensorListAdapter extends DeviceListAdapter {

	public SensorListAdapter(Activity context, List<DevCategory> category,
			Map<DevCategory, List<SwitchItem>> collection) {
		super(context, category, collection);
	}
}
