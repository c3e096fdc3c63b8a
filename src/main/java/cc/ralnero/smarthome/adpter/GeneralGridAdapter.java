/*
 * Binds any list of GeneralItem subtypes to general_grid_item cells, setting each cell's icon from
 * a drawable resource id and its name. Cells are recycled through a tag-held holder, and the
 * position serves as the id.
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
import cc.ralnero.smarthome.bean.GeneralItem;

import java.util.List;

/**
 * Function grid: each cell shows the item's icon and name.
 */
public class GeneralGridAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The wildcard lets callers pass a List of any GeneralItem subclass. Items are only read
	 * through it, never added.
	 */
	private List<? extends GeneralItem> items;

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	public GeneralGridAdapter(Context context, List<? extends GeneralItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public GeneralItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a missing cell is inflated, against parent without being attached to it. A reused
		// cell brings its holder back through the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.general_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GeneralItem item = getItem(position);
		holder.icon.setImageResource(item.getIcon());
		holder.title.setText(item.getName());
		return convertView;
	}
}
