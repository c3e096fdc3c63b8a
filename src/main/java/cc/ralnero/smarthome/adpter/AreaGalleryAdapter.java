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
 * Areas in the curtain page's gallery: icon and name, with a blue frame around the chosen one.
 */
public class AreaGalleryAdapter extends BaseAdapter {

	private Context context;
	private List<AreaItem> areaItems;

	private static class ViewHolder {
		View frame;
		ImageView icon;
		TextView title;
	}

	public AreaGalleryAdapter(Context context, List<AreaItem> areaItems) {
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

		AreaItem area = getItem(position);
		holder.icon.setImageBitmap(area.getIcon());
		holder.title.setText(area.getName());
		holder.frame.setBackgroundResource(area.isChosen() ? R.color.light_blue
				: R.color.transparent);
		return convertView;
	}
}
