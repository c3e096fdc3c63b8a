/*
 * Lets the user tick active lights, dimmable lights, curtains and sockets and returns the ticked
 * ones to the calling activity. onCreate must run initItems, then parseIntent, then initList. The
 * query builds category and collection, the caller's exclusions are removed from them, and only
 * then is the adapter built on what is left. Row taps flip each DeviceItem's chosen flag. The save
 * menu item gathers the flagged items per category into a HashMap sent back with RESULT_OK under
 * BUNDLE_KEY_DEV_LIST, the same key and shape used for the exclusion input.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import cc.ralnero.smarthome.adpter.DeviceSelectionListAdapter;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.tool.LogHelper;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceSelectionPage extends BaseActivity implements ExpandableListView.OnChildClickListener{

	private final String TAG = DeviceSelectionPage.class.getSimpleName();
	
	/**
	 * Extras key used both for the devices to leave out on entry and for the chosen devices on
	 * return; both are a HashMap from DevCategory to a list of DeviceItem.
	 */
	public static final String BUNDLE_KEY_DEV_LIST = "BUNDLE_KEY_DEV_LIST";
	
	private ActionBar mActionBar;
	
	private ExpandableListView devList;
	private DeviceSelectionListAdapter expListAdapter;
	private List<DevCategory> category;
	private Map<DevCategory, List<DeviceItem>> collection;		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.i(TAG, "onCreate");
		
		setContentView(R.layout.device_selection_page);
		
		initActionbar();
		initItems();
		parseIntent();
		initList();
	}
	
	private void initList() {
		// With nothing left to pick, for instance when the caller excluded every active device, no
		// adapter is attached and the list stays empty.
		if (category == null || category.isEmpty() || collection == null || collection.isEmpty()) {
			return;
		}
		expListAdapter = new DeviceSelectionListAdapter(this, category, collection);
		devList = (ExpandableListView) findViewById(R.id.deviceList);
		devList.setSelector(R.drawable.gridview_bg);
		devList.setAdapter(expListAdapter);
		devList.setOnChildClickListener(this);
	}
	
	/**
	 * Same query and light split as the device list page but limited to four categories, in the
	 * order LIGHT, DIMMABLE_LIGHT, CURTAIN, SOCKET, with empty ones left out.
	 */
	private void initItems() {
		category = new ArrayList<DevCategory>();
		collection = new HashMap<DevCategory, List<DeviceItem>>();
		
		ArrayList<LightItem> lightItems = DeviceHelper.queryActiveLightItems();
		if (lightItems != null && !lightItems.isEmpty()) {
			ArrayList<DeviceItem> umdimmableLightItems = new ArrayList<DeviceItem>();
			ArrayList<DeviceItem> dimmableLightItems = new ArrayList<DeviceItem>();
			Iterator<LightItem> iter = lightItems.iterator();
			while (iter.hasNext()) {
				LightItem light = iter.next();
				if (light instanceof DimmableLightItem) {
					dimmableLightItems.add(light);
				} else {
					umdimmableLightItems.add(light);
				}
			}
			if (!umdimmableLightItems.isEmpty()) {
				collection.put(DevCategory.LIGHT, umdimmableLightItems);
				category.add(DevCategory.LIGHT);
			}
			if (!dimmableLightItems.isEmpty()) {
				collection.put(DevCategory.DIMMABLE_LIGHT, dimmableLightItems);
				category.add(DevCategory.DIMMABLE_LIGHT);
			}
		}
		
		ArrayList<CurtainItem> curtainItems = DeviceHelper.queryActiveCurtainItems();		
		if (curtainItems != null && !curtainItems.isEmpty()) {
			ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
			deviceItems.addAll(curtainItems);
			collection.put(DevCategory.CURTAIN, deviceItems);
			category.add(DevCategory.CURTAIN);
		}
		
		ArrayList<SocketItem> socketItems = DeviceHelper.queryActiveSocketItems();
		if (socketItems != null && !socketItems.isEmpty()) {
			ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
			deviceItems.addAll(socketItems);
			collection.put(DevCategory.SOCKET, deviceItems);
			category.add(DevCategory.SOCKET);
		}
	}
	
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("设备列表");
	}
	
	// Removes devices passed in by the caller from the selectable list
	@SuppressWarnings("unchecked")
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null){
			return;
		}
		// The extra must be a HashMap of this shape for the cast to pass; a missing key yields
		// null and ends the method with nothing removed.
		HashMap<DevCategory, List<DeviceItem>> toRemove = (HashMap<DevCategory, List<DeviceItem>>) bundle.get(BUNDLE_KEY_DEV_LIST);
		if (toRemove == null) {
			return;
		}
		Iterator<Map.Entry<DevCategory, List<DeviceItem>>> mapIter = toRemove.entrySet().iterator();
		while (mapIter.hasNext()) {
			Map.Entry<DevCategory, List<DeviceItem>> entry = mapIter.next();
			DevCategory rDevCate = entry.getKey();
			List<DeviceItem> rDevList = entry.getValue();
			List<DeviceItem> destList = collection.get(rDevCate);
			if (destList != null) {
				// removeAll matches by DeviceItem equals, so an excluded item is dropped only if
				// it compares equal to one of the freshly queried items.
				destList.removeAll(rDevList);
				if (destList.isEmpty()) {
					// An emptied category is dropped from both structures so the group count and
					// group positions stay consistent.
					collection.remove(rDevCate);
					category.remove(rDevCate);
				}
			}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_selection_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save) {
			// Keeps only chosen devices, and only categories with at least one; for example LIGHT
			// [a chosen, b] and SOCKET [c] yield {LIGHT: [a]}.
			HashMap<DevCategory, List<DeviceItem>> ckCollection = new HashMap<DevCategory, List<DeviceItem>>();
			Iterator<Map.Entry<DevCategory, List<DeviceItem>>> mapIter = collection.entrySet().iterator();
			while (mapIter.hasNext()) {
				Map.Entry<DevCategory, List<DeviceItem>> entry = mapIter.next();
				DevCategory devCate = entry.getKey();
				List<DeviceItem> devList = entry.getValue();
				List<DeviceItem> ckDevList= new ArrayList<DeviceItem>();
				Iterator<DeviceItem> devIter = devList.iterator();
				while (devIter.hasNext()) {
					DeviceItem dev = devIter.next();
					if (dev.isChosen()) {
						ckDevList.add(dev);
					}
				}
				if (!ckDevList.isEmpty()) {
					ckCollection.put(devCate, ckDevList);
				}
			}
			// With nothing chosen a toast is shown and the page stays open without setting a
			// result.
			if (ckCollection.isEmpty()) {
				ToastHelper.show(this, "未选中任何设备");
				return super.onOptionsItemSelected(item);
			}
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putSerializable(BUNDLE_KEY_DEV_LIST, ckCollection);
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		DevCategory c = category.get(groupPosition);
		DeviceItem item = collection.get(c).get(childPosition);
		// Toggles the flag on the data item and sets the row's checkbox directly, so the visible
		// state changes without notifying the adapter.
		boolean chosen = item.isChosen()?false:true;
		item.setChosen(chosen);
		CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox);
		cb.setChecked(chosen);
		return true;
	}
	
}
