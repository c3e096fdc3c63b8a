/*
 * Binds CurtainItem objects to general_grid_item cells, recycling them through a tag-held holder.
 * The page shows a new choice by changing the items' chosen flags and refreshing the adapter.
 * Positions serve as ids.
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
import cc.ralnero.smarthome.bean.CurtainItem;

import java.util.List;

/**
 * Curtains of one area: icon and name, with a blue frame around the chosen one.
 */
public class CurtainAdapter extends BaseAdapter {

	private Context context;
	private List<CurtainItem> curtainItems;

	/**
	 * Unlike AreaAdapter's holder, this one keeps the frame view, so the highlight needs no lookup
	 * on rebind.
	 */
	private static class ViewHolder {
		View frame;
		ImageView icon;
		TextView title;
	}

	public CurtainAdapter(Context context, List<CurtainItem> curtainItems) {
		this.context = context;
		this.curtainItems = curtainItems;
	}

	@Override
	public int getCount() {
		return curtainItems.size();
	}

	@Override
	public CurtainItem getItem(int position) {
		return curtainItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New cells are inflated against parent without being attached to it. Recycled cells reuse
		// the holder stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.general_grid_item, parent, false);
			holder = new ViewHolder();
			holder.frame = convertView.findViewById(R.id.itemFrame);
			holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CurtainItem curtain = getItem(position);
		holder.icon.setImageResource(curtain.getIcon());
		holder.title.setText(curtain.getName());
		// Both branches set a background, so a recycled cell never keeps the previous curtain's
		// highlight.
		holder.frame.setBackgroundResource(curtain.isChosen() ? R.color.light_blue
				: R.color.transparent);
		return convertView;
	}
}
