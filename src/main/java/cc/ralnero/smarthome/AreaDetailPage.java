/*
 * Shows the devices of one area, whose id and name come from the starting intent, grouped by
 * category in an expandable list, and keeps their on/off, curtain, brightness and no-disturb state
 * current. initAreaView builds category and collection from DeviceHelper queries, sets the adapter
 * and asks for the brightness of each dimmable light. A device list broadcast rebuilds the view,
 * and a brightness broadcast writes levels into the dimmable items. While the page is resumed,
 * observers on the state singletons copy model state into the items and post adapter refreshes to
 * the UI thread, and onPause removes them all.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import cc.ralnero.smarthome.adpter.AreaDeviceListAdapter;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.AreaState;
import cc.ralnero.smarthome.model.CurtainState;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.model.LightState;
import cc.ralnero.smarthome.model.SocketState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLockAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AreaDetailPage extends BaseActivity {
	
	private ExpandableListView areaDetailList;
	private String areaName;
	private int areaId;
	private ActionBar mActionBar;
	/**
	 * Passed to the adapter as the group list, in the order initItems adds categories: lights,
	 * dimmable lights, curtains, sockets.
	 */
	private List<DevCategory> category;
	/**
	 * Maps each category in category to its non-empty device list; initItems replaces it
	 * wholesale, so observers read whichever map is current.
	 */
	private Map<DevCategory, List<DeviceItem>> collection;
	private AreaDeviceListAdapter expListAdapter;
	private MenuItem unlockActionBtn;
	/**
	 * False until the first initAreaView, so a device list broadcast only rebuilds a view that was
	 * already built; volatile because it is read off the UI thread.
	 */
	private volatile boolean needRefreshView = false;
	/**
	 * Each observer is created once per page, so onPause deletes the same instances that onResume
	 * added.
	 */
	private LightObserver lightObserver = new LightObserver();
	private NoDisturbObserver noDisturbObserver = new NoDisturbObserver();
	private CurtainObserver curtainObserver = new CurtainObserver();
	private SocketObserver socketObserver = new SocketObserver();
	
	private class SocketObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			// This runs on the message thread, so a device list broadcast may be rebuilding
			// category and collection meanwhile: the list can be missing though the check passed.
			if (observable instanceof SocketState && doThisAreaContains(DevCategory.SOCKET)) {
				List<DeviceItem> list = collection.get(DevCategory.SOCKET);
				if (list != null) {
					for (DeviceItem dev : list) {
						// Only ON counts as on; any other value, including none, shows the socket
						// as off.
						CliPtlAction state = SocketState.getInstance().getSpecSocketState(dev.getAreaId(), dev.getId());
						boolean turnOn = (state == CliPtlAction.ON);
						((SocketItem) dev).setTurnOn(turnOn);
					}
				}
				// update runs off the UI thread, so the refresh is posted rather than done here.
				updateUi();
			}
		}	
	}
	
	private class CurtainObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof CurtainState && doThisAreaContains(DevCategory.CURTAIN)) {
				List<DeviceItem> list = collection.get(DevCategory.CURTAIN);
				// missing while a device list broadcast rebuilds collection, as for sockets
				if (list != null) {
					for (DeviceItem dev : list) {
						// Curtains keep the raw action, not a boolean, so the item can show more
						// than on and off.
						CliPtlAction state = CurtainState.getInstance().getSpecCurtainState(dev.getAreaId(), dev.getId());
						((CurtainItem) dev).setState(state);
					}
				}
				updateUi();
			}
		}	
	}
	
	private class NoDisturbObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof AreaState) {
				// updateNoDisturb touches the menu item and the adapter, so it has to run on the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateNoDisturb();
					}
				});
			}
		}
	}
	
	private class LightObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof LightState && 
					(doThisAreaContains(DevCategory.LIGHT) || doThisAreaContains(DevCategory.DIMMABLE_LIGHT))) {
				// Only plain lights are updated here; dimmable items get their level from the
				// brightness broadcast instead.
				List<DeviceItem> list = collection.get(DevCategory.LIGHT);
				// an area may hold only dimmable lights, then there is no plain light list
				if (list != null) {
					for (DeviceItem dev : list) {
						if (dev instanceof LightItem) {
							CliPtlAction action = LightState.getInstance().getSpecLightState(dev.getAreaId(), dev.getId());
							boolean turnOn = (action == CliPtlAction.ON);
							((LightItem) dev).setTurnOn(turnOn);
						}
					}
				}
				updateUi();
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_detail_page);
		parseIntent();
		initActionbar();
		initAreaView();
	}
	
	@Override
	protected IntentFilter getIntentFilter() {
		IntentFilter intentFilter = super.getIntentFilter();
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_BRIGHTNESS");
		return intentFilter;
	}
	
	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		
		String action = intent.getAction();
		if ("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED".equals(action)) {
			if (needRefreshView) {
				initAreaView();
			}
		} else if ("cc.ralnero.smarthome.action.ACTION_BRIGHTNESS".equals(action)) {
			// The extra maps area id to a map of device id to brightness, matching the lookup in
			// updateDimmableLight.
			@SuppressWarnings("unchecked")
			HashMap<Integer, HashMap<Integer, Integer>> map = (HashMap<Integer, HashMap<Integer, Integer>>) 
				intent.getSerializableExtra("cc.ralnero.smarthome.EXTRA_BRIGHTNESS");
			// collection is null until the first initItems, so a broadcast arriving earlier is
			// dropped.
			if (map != null && collection != null) {
				updateDimmableLight(map, collection.get(DevCategory.DIMMABLE_LIGHT));
			}
		}
	}
	
	/**
	 * Rebuilds the model, then the list, then requests each dimmable light's brightness;
	 * synchronized because onCreate and the broadcast handler both call it.
	 */
	private synchronized void initAreaView() {
		needRefreshView = true;
		initItems();
		initGrid();
		if (collection != null) {
			sendStateBrightness(collection.get(DevCategory.DIMMABLE_LIGHT));
		}
	}
	
	private void initGrid() {
		// For an area with no devices the first build sets no adapter and the list stays empty. A
		// later build that finds no devices sets an empty adapter, so removed devices leave the list.
		if (expListAdapter == null && (category == null || category.isEmpty() || collection == null || collection.isEmpty())) return;
		
		// A new adapter is made on every build, because initItems replaces the lists the old one
		// held.
		expListAdapter = new AreaDeviceListAdapter(this, category, collection);
		areaDetailList = (ExpandableListView) findViewById(R.id.areaDetailList);
		areaDetailList.setSelector(R.drawable.gridview_bg);
		areaDetailList.setAdapter(expListAdapter);
	}
	
	/**
	 * Example: two plain lights, one dimmable light, no active curtains and one active socket give
	 * category [LIGHT, DIMMABLE_LIGHT, SOCKET] and a collection with those three keys.
	 */
	private void initItems() {
		category = new ArrayList<DevCategory>();
		collection = new HashMap<DevCategory, List<DeviceItem>>();
		
		// The light query returns both kinds, and the DimmableLightItem subtype decides which list
		// each light joins.
		ArrayList<LightItem> lightItems = DeviceHelper.queryLightItemsInArea(areaId);
		if (lightItems != null && !lightItems.isEmpty()) {
			ArrayList<DeviceItem> undimmableLightItems = new ArrayList<DeviceItem>();
			ArrayList<DeviceItem> dimmableLightItems = new ArrayList<DeviceItem>();
			for (Iterator<LightItem> iter = lightItems.iterator(); iter.hasNext(); ) {
				LightItem light = iter.next();
				if (light instanceof DimmableLightItem) {
					dimmableLightItems.add(light);
				} else {
					undimmableLightItems.add(light);
				}
			}
			
			if (!undimmableLightItems.isEmpty()) {
				collection.put(DevCategory.LIGHT, undimmableLightItems);
				category.add(DevCategory.LIGHT);
			}
			
			if (!dimmableLightItems.isEmpty()) {
				collection.put(DevCategory.DIMMABLE_LIGHT, dimmableLightItems);
				category.add(DevCategory.DIMMABLE_LIGHT);
			}
		}
		
		// Curtains and sockets are copied into DeviceItem lists so they fit the map's value type.
		ArrayList<CurtainItem> curtainItems = DeviceHelper.queryActiveCurtainItemsInArea(areaId);
		if (curtainItems != null && !curtainItems.isEmpty()) {
			ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
			deviceItems.addAll(curtainItems);
			collection.put(DevCategory.CURTAIN, deviceItems);
			category.add(DevCategory.CURTAIN);
		}
		
		ArrayList<SocketItem> socketItems = DeviceHelper.queryActiveSocketItemsInArea(areaId);
		if (socketItems != null && !socketItems.isEmpty()) {
			ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
			deviceItems.addAll(socketItems);
			collection.put(DevCategory.SOCKET, deviceItems);
			category.add(DevCategory.SOCKET);
		}
	}
	
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle(areaName);
	}

	private void parseIntent() {
		// A missing AREA_NAME gives a null title, and a missing AREA_ID reads as 0.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		areaName = bundle.getString("AREA_NAME");
		areaId = bundle.getInt("AREA_ID");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Observers are added only for categories present now, then state is requested so they can
		// fill the items; lights also subscribe to the area no-disturb state.
		if (doThisAreaContains(DevCategory.LIGHT) || doThisAreaContains(DevCategory.DIMMABLE_LIGHT)) {
			AreaState.getInstance().addObserver(noDisturbObserver);
			LightState.getInstance().addObserver(lightObserver);
			Command.stateDevice(CliPtlDevType.LIGHT);
			Command.stateNoDisturb();
		}
		
		if (doThisAreaContains(DevCategory.CURTAIN)) {
			CurtainState.getInstance().addObserver(curtainObserver);
			Command.stateDevice(CliPtlDevType.CURTAIN);
		}
		
		if (doThisAreaContains(DevCategory.SOCKET)) {
			SocketState.getInstance().addObserver(socketObserver);
			Command.stateDevice(CliPtlDevType.SOCKET);
		}
	} 
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Every observer is removed, whatever the categories are now: a device list update may
		// have changed them since onResume added the observers.
		AreaState.getInstance().deleteObserver(noDisturbObserver);
		LightState.getInstance().deleteObserver(lightObserver);
		CurtainState.getInstance().deleteObserver(curtainObserver);
		SocketState.getInstance().deleteObserver(socketObserver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private boolean doThisAreaContains(DevCategory devCategory) {
		// False before initItems has run, so nothing is registered or updated then.
		return category != null && category.contains(devCategory);
	}
	
	/**
	 * unlockActionBtn is null until the menu is prepared, and then the call does nothing.
	 */
	private void updateAction(final boolean noDisturb) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (unlockActionBtn != null) {
					unlockActionBtn.setVisible(noDisturb);
				}
			}
		});
	}
	
	private void updateUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (expListAdapter != null) {
					expListAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Refresh asks only for light and no-disturb state; curtains and sockets are queried only in
	 * onResume.
	 */
	private void sendStateCommand() {
		Command.stateDevice(CliPtlDevType.LIGHT);
		Command.stateNoDisturb();
	}

	@Override
	protected void onMsgServiceReady() {
		super.onMsgServiceReady();
		if (doThisAreaContains(DevCategory.LIGHT) || doThisAreaContains(DevCategory.DIMMABLE_LIGHT)) {
			sendStateCommand();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.area_detail_page_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			sendStateCommand();
		} else if (item.getItemId() == R.id.unlock) {
			// Sends an unlock of no-disturb for this area; the button shows again only if the
			// state reports no-disturb.
			Command.ctlNoDisturb(areaId, CliPtlLockAction.UNLOCK);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The first menu item is taken as the unlock button and hidden until updateAction shows
		// it.
		unlockActionBtn = menu.getItem(0);
		if (unlockActionBtn != null) {
			unlockActionBtn.setVisible(false);
			return true;
		} else {
			return super.onPrepareOptionsMenu(menu);
		}
	}
	
	/**
	 * The flag is stored only on the LIGHT category object and drives the unlock button's
	 * visibility.
	 */
	private void updateNoDisturb() {
		if (doThisAreaContains(DevCategory.LIGHT) || doThisAreaContains(DevCategory.DIMMABLE_LIGHT)) {
			boolean noDisturb = 
					AreaState.getInstance().getSpecAreaNoDisturbState(areaId);
			int index = category.indexOf(DevCategory.LIGHT);
			// an area with only dimmable lights has no LIGHT category
			if (index >= 0) {
				category.get(index).setNoDisturb(noDisturb);
			}
			updateAction(noDisturb);
			updateUi();
		}
	}
	
	/**
	 * Sends one brightness request per dimmable item.
	 */
	private void sendStateBrightness(List<DeviceItem> list) {
		if (list != null) {
			for (Iterator<DeviceItem> iter = list.iterator(); iter.hasNext(); ) {
				DeviceItem deviceItem = iter.next();
				if (deviceItem instanceof DimmableLightItem) {
					DimmableLightItem dimmableLightItem = (DimmableLightItem) deviceItem;
					Command.stateBrightness(dimmableLightItem.getAreaId(), dimmableLightItem.getId());
				}
			}
		}
	}
	
	/**
	 * Example: for map {3: {7: 80}}, an item with area 3 and id 7 gets brightness 80, and items
	 * with no entry keep their value; the refresh runs even if nothing changed.
	 */
	private void updateDimmableLight(HashMap<Integer, HashMap<Integer, Integer>> map, List<DeviceItem> list) {
		if (map != null && list != null) {
			for (Iterator<DeviceItem> iter = list.iterator(); iter.hasNext(); ) {
				DeviceItem deviceItem = iter.next();
				if (deviceItem instanceof DimmableLightItem) {
					DimmableLightItem dimmableLightItem = (DimmableLightItem) deviceItem;
					int roomId = dimmableLightItem.getAreaId();
					int devId = dimmableLightItem.getId();
					if (map.get(roomId) != null) {
						Integer brightness = map.get(roomId).get(devId);
						if (brightness != null) {
							dimmableLightItem.setCurrentBrightness(brightness);
						}
					}
				}
			}
			updateUi();
		}
	}
}
