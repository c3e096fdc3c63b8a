/*
 * Reuses AreaAdapter's cell binding and then only paints the frame background of the returned
 * cell.
 */
package cc.ralnero.smarthome.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.AreaItem;

import java.util.List;

/**
 * Areas in the curtain page's gallery: icon and name, with a blue frame around the chosen one.
 */
public class AreaGalleryAdapter extends AreaAdapter {

	public AreaGalleryAdapter(Context context, List<AreaItem> areaItems) {
		super(context, areaItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The frame is looked up on each call because AreaAdapter's holder does not keep it. It is
		// painted on every bind so that a recycled cell drops its old highlight.
		view.findViewById(R.id.itemFrame).setBackgroundResource(getItem(position).isChosen() ? R.color.light_blue
				: R.color.transparent);
		return view;
	}
}
