/*
 * Binds AreaItem objects to cells of the shared general_grid_item layout. Cells are recycled
 * through a tag-held holder, and the position doubles as the id. AreaGalleryAdapter extends this
 * class and adds a selection frame on top of getView.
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

import java.util.List;

/**
 * Area grid: each cell shows the area's icon and name.
 */
public class AreaAdapter extends BaseAdapter {

	private Context context;
	private List<AreaItem> areaItems;

	/**
	 * Holds only the icon and the title, so a subclass that needs other views of the cell must
	 * look them up itself.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	public AreaAdapter(Context context, List<AreaItem> areaItems) {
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
		// The cell is inflated against parent without being attached to it. Reused cells keep
		// their holder in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.general_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AreaItem area = getItem(position);
		// Area icons come as Bitmaps rather than drawable resource ids, unlike GeneralItem icons,
		// so setImageBitmap is used here.
		holder.icon.setImageBitmap(area.getIcon());
		holder.title.setText(area.getName());
		return convertView;
	}
}
