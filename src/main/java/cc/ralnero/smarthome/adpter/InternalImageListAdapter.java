/*
 * Fills grid cells with built-in drawables taken from InternalImageItem objects. The Activity's
 * own inflater is used, and the position serves as the id.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.InternalImageItem;

import java.util.List;

/**
 * Grid of the built-in images, one image per cell.
 */
public class InternalImageListAdapter extends BaseAdapter {

	private Activity context;
	private List<InternalImageItem> items;

	public InternalImageListAdapter(Activity context, List<InternalImageItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public InternalImageItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cell is inflated only when none is offered for reuse. There is no holder, so the image
		// view is looked up on every call.
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.internal_image_grid_item,
					parent, false);
		}
		// The image is reset on every bind, so a recycled cell never shows the previous item's
		// picture.
		ImageView image = (ImageView) convertView.findViewById(R.id.internalImage);
		image.setImageResource(getItem(position).getDrawableResId());
		return convertView;
	}
}
