/*
 * Hands the settings items to GeneralGridAdapter unchanged, and all binding of icon and name is
 * inherited.
 */
package cc.ralnero.smarthome.adpter;

import android.content.Context;

import java.util.List;

import cc.ralnero.smarthome.bean.SettingItem;

/**
 * Settings grid: each cell shows the item's icon and name.
 */
public class SystemListAdapter extends GeneralGridAdapter {

	public SystemListAdapter(Context context, List<SettingItem> items) {
		super(context, items);
	}
}
