/*
 * Picker that shows the app's built-in images in a grid and returns the chosen one's index to its
 * caller. Each grid entry pairs an image's position in ResourceHelper's array with the array
 * value. A tap puts that index into the result intent under EXTRA_INTERNAL_IMAGE_INDEX and closes
 * the page.
 */
package cc.ralnero.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.InternalImageListAdapter;
import cc.ralnero.smarthome.bean.InternalImageItem;
import cc.ralnero.smarthome.res.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 内部图片选择界面.
 * 用于选择软件内置的图片
 */
public class InternalImageSelectionPage extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * The result key that a caller reads with getIntExtra to get the chosen index.
	 */
	public static final String EXTRA_INTERNAL_IMAGE_INDEX = "cc.ralnero.smarthome.EXTRA_INTERNAL_IMAGE_INDEX";

	private List<InternalImageItem> items;
	private GridView gridView;
	private InternalImageListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_image_selection_page);
		gridView = (GridView) findViewById(R.id.imageGrid);
		items = new ArrayList<InternalImageItem>();
		int[] array = ResourceHelper.getInternalImageArray();
		for (int i = 0; i < array.length; i++) {
			// The stored index is the array position; the third entry, for example, becomes
			// InternalImageItem(2, array[2]).
			items.add(new InternalImageItem(i, array[i]));
		}
		adapter = new InternalImageListAdapter(this, items);
		gridView.setSelector(R.drawable.gridview_bg);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid position maps straight into items because the adapter was built from this same
		// list in the same order.
		InternalImageItem item = items.get(position);
		int chosenInternalImageIndex = item.getInternalImageIndex();
		Intent data = new Intent();
		data.putExtra(EXTRA_INTERNAL_IMAGE_INDEX, chosenInternalImageIndex);
		// RESULT_OK is set only here. Leaving with back keeps the default cancelled result and no
		// extra, so callers must check the result code before reading the index.
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void initActionBar() {
		// The base setup runs first, and this title is then applied over it.
		super.initActionBar();
		getSupportActionBar().setTitle("选择图片");
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
}
