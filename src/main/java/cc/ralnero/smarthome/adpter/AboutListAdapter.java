/*
 * Feeds a ListView from an AboutItem list that it holds by reference rather than copies. When the
 * page changes that list, the adapter must be notified before the rows show the change. Each row's
 * position doubles as its item id.
 */
package cc.ralnero.smarthome.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.AboutItem;

import java.util.List;

/**
 * Rows of the about page: title, the text on the right, and a mark while a new version is
 * available.
 */
public class AboutListAdapter extends BaseAdapter {

	private Context context;
	private List<AboutItem> items;

	/**
	 * Keeps the row's three text views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		TextView title;
		TextView newVersionMark;
		TextView rightText;
	}

	public AboutListAdapter(Context context, List<AboutItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AboutItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle. The row is inflated against parent
		// without being attached to it, so the layout's parameters still apply.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.about_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.aboutTitle);
			holder.newVersionMark = (TextView) convertView.findViewById(R.id.newVersionMark);
			holder.rightText = (TextView) convertView.findViewById(R.id.aboutRightText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AboutItem item = getItem(position);
		holder.title.setText(item.getTitle());
		holder.rightText.setText(item.getRightText());
		// GONE rather than INVISIBLE, so a hidden mark takes no space. The mark is set on every
		// bind because a recycled row may still show the previous item's mark.
		holder.newVersionMark.setVisibility(item.isNewVersionAvailable() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
