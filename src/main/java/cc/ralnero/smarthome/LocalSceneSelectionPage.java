/*
 * Lets the user pick a switch type, a switch and a scene number, then sends a command asking for
 * that scene's configuration. onCreate requests the switch ids. The ACTION_SWITCH_ID_LIST reply
 * fills per-type id lists in updateSpinner, which rebuilds the type spinner and, through
 * resetSwitchIdSpinner and resetSceneIdSpinner, the two spinners that depend on it. The query menu
 * item stores the chosen type, switch and scene in fields before sending its request, and the
 * ACTION_LOCAL_SCENE_CONFIG reply reads those fields back to open the config page, so a query must
 * come before that reply. Every spinner adapter wraps a list field that is changed in place.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.db.AreaDb;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.LogHelper;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalSceneSelectionPage extends BaseActivity {

	private static final String TAG = LocalSceneSelectionPage.class.getSimpleName();

	private ActionBar mActionBar;

	private Spinner switchTypeSpinner;
	private Spinner switchIdSpinner;
	private Spinner sceneIdSpinner;

	private ArrayAdapter<DeviceTypeWrapper> switchTypeListAdapter;
	private ArrayAdapter<SimpleAreaItem> switchIdAdapter;
	private ArrayAdapter<Integer> sceneIdAdapter;

	/**
	 * Area id to display name, loaded once in initDefaultValues; convert also copes with it being
	 * null.
	 */
	private LinkedHashMap<Integer, String> areaNameMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_scene_selection_page);
		initActionbar();
		initDefaultValues();
		initViews();
		// Sent after initViews so that the adapters exist by the time the reply reaches
		// updateSpinner and calls notifyDataSetChanged on them.
		Command.stateSwitchIdList();
	}

	private void initDefaultValues() {
		// Fixed scene numbers per type: LIGHT and COMBO_2 get 1 to 4, while SCENE, SOCKET and
		// COMBO_1 get 1 to 8. resetSceneIdSpinner only copies from these lists and never modifies
		// them.
		for(int i = 1; i <= 4; i++) defaultSceneIdListofLight.add(i);
		for(int i = 1; i <= 8; i++) defaultSceneIdListofScene.add(i);
		for(int i = 1; i <= 8; i++) defaultSceneIdListofSocket.add(i);
		for(int i = 1; i <= 8; i++) defaultSceneIdListofCombo1.add(i);
		for(int i = 1; i <= 4; i++) defaultSceneIdListofCombo2.add(i);
		areaNameMap = Area.queryAreaNames();
		LogHelper.i(TAG, "");
	}

	private void initViews() {
		switchTypeSpinner = (Spinner) findViewById(R.id.switchTypeSpinner);
		// Each ArrayAdapter keeps the list object it is given, so the code below only clears and
		// refills those lists and then calls notifyDataSetChanged; assigning a new list to a field
		// would leave its spinner showing the old one.
		switchTypeListAdapter = new ArrayAdapter<DeviceTypeWrapper>(this, R.layout.spinner_item1, switchTypeList);
		switchTypeListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		switchTypeSpinner.setAdapter(switchTypeListAdapter);
		// Choosing a type swaps both dependent spinners to that type's switch ids and scene
		// numbers, looked up by position in switchTypeList.
		switchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				resetSwitchIdSpinner(switchTypeList.get(position).toDeviceType());
				resetSceneIdSpinner(switchTypeList.get(position).toDeviceType());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		switchIdSpinner = (Spinner) findViewById(R.id.switchIdSpinner);
		switchIdAdapter = new ArrayAdapter<SimpleAreaItem>(this, R.layout.spinner_item1, switchIdList);
		switchIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		switchIdSpinner.setAdapter(switchIdAdapter);
		sceneIdSpinner = (Spinner) findViewById(R.id.sceneIdSpinner);
		sceneIdAdapter = new ArrayAdapter<Integer>(this, R.layout.spinner_item1, sceneIdList);
		sceneIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sceneIdSpinner.setAdapter(sceneIdAdapter);
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("开关场景设置");
	}

	@Override
	protected IntentFilter getIntentFilter() {
		// Adds the two replies handled in onBroadcastReceived to whatever the base class already
		// listens for.
		IntentFilter intentFilter = super.getIntentFilter();
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_ID_LIST");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_LOCAL_SCENE_CONFIG");
		return intentFilter;
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		String action = intent.getAction();
		if("cc.ralnero.smarthome.action.ACTION_SWITCH_ID_LIST".equals(action)) {
			// The extra maps each switch type to its switch ids; if the extra is missing, the
			// spinners stay unchanged.
			HashMap<CliPtlDevType, ArrayList<Integer>> map = (HashMap<CliPtlDevType, ArrayList<Integer>>) intent.getSerializableExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID_LIST");
			if(map != null) updateSpinner(map);
		} else if("cc.ralnero.smarthome.action.ACTION_LOCAL_SCENE_CONFIG".equals(action)) {
			CliPtlSceneActions localSceneConfig = (CliPtlSceneActions) intent.getSerializableExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_CONFIG");
			// Answers the query sent from onOptionsItemSelected. sceneType, switchId and sceneId
			// are the values stored at query time, not the spinners' current state, so changing a
			// spinner after querying does not alter what is opened. Before any query they are
			// still null and -1.
			String areaName = AreaDb.queryAreaName(switchId);
			IntentHelper.goLocalSceneConfigPage(this, sceneType, switchId, sceneId, localSceneConfig, areaName);
		}
	}

	private void updateSpinner(HashMap<CliPtlDevType, ArrayList<Integer>> map) {
		// Types are re-added in the fixed order LIGHT, SCENE, SOCKET, COMBO_1, COMBO_2, and only
		// when their list is present and non-empty. For example, a map with ids for SOCKET and
		// LIGHT yields [LIGHT, SOCKET], so a spinner position can now point at a different type
		// than before. A type's stored ids are replaced only when its new list is non-empty.
		switchTypeList.clear();
		ArrayList<Integer> list = map.get(CliPtlDevType.LIGHT);
		if(list != null && !list.isEmpty()) {
			switchIdListOfLight.clear();
			switchIdListOfLight.addAll(list);
			switchTypeList.add(DeviceTypeWrapper.from(CliPtlDevType.LIGHT));
		}

		list = map.get(CliPtlDevType.SCENE);
		if(list != null && !list.isEmpty()) {
			switchIdListOfScene.clear();
			switchIdListOfScene.addAll(list);
			switchTypeList.add(DeviceTypeWrapper.from(CliPtlDevType.SCENE));
		}

		list = map.get(CliPtlDevType.SOCKET);
		if(list != null && !list.isEmpty()) {
			switchIdListOfSocket.clear();
			switchIdListOfSocket.addAll(list);
			switchTypeList.add(DeviceTypeWrapper.from(CliPtlDevType.SOCKET));
		}

		list = map.get(CliPtlDevType.COMBO_1);
		if(list != null && !list.isEmpty()) {
			switchIdListOfCombo1.clear();
			switchIdListOfCombo1.addAll(list);
			switchTypeList.add(DeviceTypeWrapper.from(CliPtlDevType.COMBO_1));
		}

		list = map.get(CliPtlDevType.COMBO_2);
		if(list != null && !list.isEmpty()) {
			switchIdListOfCombo2.clear();
			switchIdListOfCombo2.addAll(list);
			switchTypeList.add(DeviceTypeWrapper.from(CliPtlDevType.COMBO_2));
		}

		switchTypeListAdapter.notifyDataSetChanged();
		// The spinner moves its selection into a shrunk list only at its next layout, so a
		// position past the end is moved to the last type before it is read below.
		if(switchTypeSpinner.getSelectedItemPosition() >= switchTypeList.size()) {
			switchTypeSpinner.setSelection(switchTypeList.size() - 1);
		}
		// With no types left, the selected item is null and both dependent spinners keep their
		// current contents.
		DeviceTypeWrapper deviceType = (DeviceTypeWrapper) switchTypeSpinner.getSelectedItem();
		if(deviceType != null) {
			resetSwitchIdSpinner(deviceType.toDeviceType());
			resetSceneIdSpinner(deviceType.toDeviceType());
		}
	}

	/**
	 * Copies the stored ids of the given type into switchIdList as labelled items; any type
	 * outside the five leaves the list as it is.
	 */
	private void resetSwitchIdSpinner(CliPtlDevType type) {
		if(type == CliPtlDevType.LIGHT) {
			switchIdList.clear();
			ArrayList<SimpleAreaItem> list = convert(areaNameMap, switchIdListOfLight);
			switchIdList.addAll(list);
			switchIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.SCENE) {
			switchIdList.clear();
			ArrayList<SimpleAreaItem> list = convert(areaNameMap, switchIdListOfScene);
			switchIdList.addAll(list);
			switchIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.SOCKET) {
			switchIdList.clear();
			ArrayList<SimpleAreaItem> list = convert(areaNameMap, switchIdListOfSocket);
			switchIdList.addAll(list);
			switchIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.COMBO_1) {
			switchIdList.clear();
			ArrayList<SimpleAreaItem> list = convert(areaNameMap, switchIdListOfCombo1);
			switchIdList.addAll(list);
			switchIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.COMBO_2) {
			switchIdList.clear();
			ArrayList<SimpleAreaItem> list = convert(areaNameMap, switchIdListOfCombo2);
			switchIdList.addAll(list);
			switchIdAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the order of list and turns each id into an item labelled with its area name. When the
	 * map is null or has no entry, the label is the prefix followed by the id, so id 3 becomes
	 * 区域3.
	 */
	private ArrayList<SimpleAreaItem> convert(Map<Integer, String> map, ArrayList<Integer> list) {
		ArrayList<SimpleAreaItem> areaItems = new ArrayList<SimpleAreaItem>();
		Iterator<Integer> iter = list.iterator();
		while(iter.hasNext()) {
			Integer areaId = iter.next();
			String name = null;
			if(map != null) name = map.get(areaId);
			if(name == null) name = "区域" + areaId;
			areaItems.add(new SimpleAreaItem(areaId, name));
		}
		return areaItems;
	}

	/**
	 * Offers the fixed scene numbers for the type (COMBO_2 gives 1 to 4); the numbers are copied,
	 * so clearing sceneIdList never touches the defaults.
	 */
	private void resetSceneIdSpinner(CliPtlDevType type) {
		if(type == CliPtlDevType.LIGHT) {
			sceneIdList.clear();
			sceneIdList.addAll(defaultSceneIdListofLight);
			sceneIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.SCENE) {
			sceneIdList.clear();
			sceneIdList.addAll(defaultSceneIdListofScene);
			sceneIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.SOCKET) {
			sceneIdList.clear();
			sceneIdList.addAll(defaultSceneIdListofSocket);
			sceneIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.COMBO_1) {
			sceneIdList.clear();
			sceneIdList.addAll(defaultSceneIdListofCombo1);
			sceneIdAdapter.notifyDataSetChanged();
		} else if(type == CliPtlDevType.COMBO_2) {
			sceneIdList.clear();
			sceneIdList.addAll(defaultSceneIdListofCombo2);
			sceneIdAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.local_scene_selection_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.refresh) {
			// Asks for the switch id list again; the reply rebuilds every spinner through
			// updateSpinner.
			Command.stateSwitchIdList();
		} else if(item.getItemId() == R.id.query) {
			// Type and then switch are checked, and each missing one gets its own toast. The
			// chosen values are saved in fields before the request because the
			// ACTION_LOCAL_SCENE_CONFIG reply reads them back.
			DeviceTypeWrapper type = (DeviceTypeWrapper) switchTypeSpinner.getSelectedItem();
			if(type != null) {
				sceneType = type.toDeviceType();
				SimpleAreaItem simpleAreaItem = (SimpleAreaItem) switchIdSpinner.getSelectedItem();
				if(simpleAreaItem != null) {
					// The area id, not the displayed name, is what gets sent and later passed to
					// AreaDb.queryAreaName.
					switchId = simpleAreaItem.getId();
					sceneId = (Integer) sceneIdSpinner.getSelectedItem();
					Command.stateSceneConfig(sceneType, switchId, sceneId);
				} else {
					ToastHelper.show(this, "请选择一个区域");
				}
			} else {
				ToastHelper.show(this, "请选择一个类型");
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Last switch ids received per type, written by updateSpinner and read by
	 * resetSwitchIdSpinner.
	 */
	private ArrayList<Integer> switchIdListOfLight = new ArrayList<Integer>();
	private ArrayList<Integer> switchIdListOfScene = new ArrayList<Integer>();
	private ArrayList<Integer> switchIdListOfSocket = new ArrayList<Integer>();
	private ArrayList<Integer> switchIdListOfCombo1 = new ArrayList<Integer>();
	private ArrayList<Integer> switchIdListOfCombo2 = new ArrayList<Integer>();
	/**
	 * Backing list of switchIdAdapter; its contents are replaced whenever the type changes.
	 */
	private ArrayList<SimpleAreaItem> switchIdList = new ArrayList<SimpleAreaItem>();

	/**
	 * Backing list of sceneIdAdapter, refilled from the per-type defaults.
	 */
	private ArrayList<Integer> sceneIdList = new ArrayList<Integer>();

	private ArrayList<Integer> defaultSceneIdListofLight = new ArrayList<Integer>();
	private ArrayList<Integer> defaultSceneIdListofScene = new ArrayList<Integer>();
	private ArrayList<Integer> defaultSceneIdListofSocket = new ArrayList<Integer>();
	private ArrayList<Integer> defaultSceneIdListofCombo1 = new ArrayList<Integer>();
	private ArrayList<Integer> defaultSceneIdListofCombo2 = new ArrayList<Integer>();

	/**
	 * Spinner entry pairing an area id with its label: toString supplies the text ArrayAdapter
	 * shows, and getId supplies the value sent in the query.
	 */
	private static class SimpleAreaItem {
		private final int id;
		private final String name;
		public SimpleAreaItem(int id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Selection captured by the last query and reused when its reply arrives; null and -1 until
	 * the first query.
	 */
	private CliPtlDevType sceneType = null;
	private Integer switchId = -1;
	private int sceneId = -1;

	/**
	 * Holds one shared instance per type, so from returns the same object for a given type, and
	 * toString gives the label shown in the type spinner.
	 */
	private static class DeviceTypeWrapper {
		private final CliPtlDevType t;

		private final String name;

		private static DeviceTypeWrapper LIGHT = new DeviceTypeWrapper(CliPtlDevType.LIGHT, "灯光开关");
		private static DeviceTypeWrapper SCENE = new DeviceTypeWrapper(CliPtlDevType.SCENE, "普通场景");
		private static DeviceTypeWrapper SOCKET = new DeviceTypeWrapper(CliPtlDevType.SOCKET, "插座场景");
		private static DeviceTypeWrapper COMBO_1 = new DeviceTypeWrapper(CliPtlDevType.COMBO_1, "灯光场景");
		private static DeviceTypeWrapper COMBO_2 = new DeviceTypeWrapper(CliPtlDevType.COMBO_2, "床头场景");

		static DeviceTypeWrapper from(CliPtlDevType t) {
			if(t == CliPtlDevType.LIGHT) {
				return LIGHT;
			} else if(t == CliPtlDevType.SCENE) {
				return SCENE;
			} else if(t == CliPtlDevType.SOCKET) {
				return SOCKET;
			} else if(t == CliPtlDevType.COMBO_1) {
				return COMBO_1;
			} else if(t == CliPtlDevType.COMBO_2) {
				return COMBO_2;
			}
			// Any type other than the five listed is rejected; updateSpinner only passes these
			// five.
			throw new IllegalArgumentException();
		}

		private DeviceTypeWrapper(CliPtlDevType t, String name) {
			this.t = t;
			this.name = name;
		}

		CliPtlDevType toDeviceType() {
			return t;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Backing list of switchTypeListAdapter, rebuilt by updateSpinner. A position in it matches
	 * the type spinner's position, which the selection listener relies on.
	 */
	private List<DeviceTypeWrapper> switchTypeList = new ArrayList<DeviceTypeWrapper>();
}
