/*
 * Renders each AreaItem of the light page as a cell whose look is derived from the area's light
 * state, chosen flag and no-disturb flag. The list is held by reference, and positions double as
 * ids.
 */
package cc.ralnero.smarthome.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.AreaItem;

import java.util.ArrayList;

/**
 * Area grid of the light page. An area with a light on shows its icon in colour, otherwise in
 * grey; an area without lights is faded; the chosen area has a blue frame; a locked (no-disturb)
 * area shows the lock mark. The page changes the items and calls notifyDataSetChanged.
 */
public class LightPageAreaAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<AreaItem> areaItems;

	/**
	 * Keeps the frame, the two icons and the name of a cell, so every state-driven view is at hand
	 * when a recycled cell is rebound.
	 */
	private static class ViewHolder {
		View areaFrame;
		ImageView areaIcon;
		ImageView noDisturbIcon;
		TextView areaName;
	}

	public LightPageAreaAdapter(Context context, ArrayList<AreaItem> areaItems) {
		this.context = context;
		this.areaItems = areaItems;
	}

	@Override
	public int getCount() {
		return areaItems.size();
	}

	@Override
	public AreaItem getItem(int position) {
		return areaItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New cells are inflated without being attached to parent. Reused cells return their
		// holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.light_page_area_item, parent, false);
			holder = new ViewHolder();
			holder.areaFrame = convertView.findViewById(R.id.areaFrame);
			holder.areaIcon = (ImageView) convertView.findViewById(R.id.areaIcon);
			holder.noDisturbIcon = (ImageView) convertView.findViewById(R.id.noDisturbIcon);
			holder.areaName = (TextView) convertView.findViewById(R.id.areaName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AreaItem area = getItem(position);
		holder.areaName.setText(area.getName());
		// The choice between the two bitmaps depends only on hasLightOn. An area whose lights are
		// all off therefore shows the grayscale icon at full opacity.
		holder.areaIcon.setImageBitmap(area.hasLightOn() ? area.getIcon() : area.getGrayscaleIcon());
		// hasLight is checked separately from hasLightOn. For example, an area with no lights gets
		// alpha 0.4 on top of its grayscale icon, while an area with lights that are all off stays
		// at 1.0.
		holder.areaIcon.setAlpha(area.hasLight() ? 1.0f : 0.4f);
		// Both the frame and the lock mark below are set on every bind, so a recycled cell never
		// keeps the previous area's highlight or mark.
		holder.areaFrame.setBackgroundResource(area.isChosen() ? R.color.light_blue
				: R.color.transparent);
		// GONE rather than INVISIBLE, so the lock mark takes no space when hidden.
		holder.noDisturbIcon.setVisibility(area.isNoDisturb() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
