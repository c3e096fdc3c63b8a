/*
 * Adapts a list of SceneItem to grid cells. getView inflates general_grid_item only when no
 * recycled view is given, and stores the icon and title views in a ViewHolder. It then fills both
 * views from the scene at that position. The list is held by reference, so a caller that changes
 * it must call notifyDataSetChanged.
 */
package cc.ralnero.smarthome.adpter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.SceneItem;
import cc.ralnero.smarthome.res.FileHelper;
import cc.ralnero.smarthome.res.ResourceHelper;

import java.util.List;

/**
 * Scene grid: each cell shows the scene's picture, built-in or stored as a file, and its name.
 */
public class SceneAdapter extends BaseAdapter {

	/**
	 * An Activity rather than a plain Context, because getView needs getLayoutInflater.
	 */
	private Activity context;
	private List<SceneItem> sceneItems;

	/**
	 * Keeps the child views found once per inflated cell, so a recycled cell skips findViewById.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	public SceneAdapter(Activity context, List<SceneItem> sceneItems) {
		this.context = context;
		this.sceneItems = sceneItems;
	}

	@Override
	public int getCount() {
		return sceneItems.size();
	}

	@Override
	public SceneItem getItem(int position) {
		return sceneItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.general_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.itemIcon);
			holder.title = (TextView) convertView.findViewById(R.id.itemTitle);
			// A recycled convertView hands its holder back through this tag in the else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SceneItem scene = getItem(position);
		// Both branches set an image, so a recycled cell never keeps the picture of the scene it
		// showed before.
		if (scene.isInternalImage()) {
			holder.icon.setImageResource(ResourceHelper.getInternalInamgeResId(scene.getInternalImageindex()));
		} else {
			holder.icon.setImageBitmap(FileHelper.fetchBitmap(scene.getExternalImageName()));
		}
		holder.title.setText(scene.getName());
		return convertView;
	}
}
