/*
 * Shows the active devices as an expandable list grouped by category and reacts to gateway
 * broadcasts. initDeviceListView queries DeviceHelper into two fields: category holds the group
 * order, and collection holds the children of each group. It then builds a fresh adapter from
 * them, and an ACTION_DEVICE_LIST_UPDATED broadcast repeats this. Tapping a plain device opens a
 * rename dialog, while tapping a switch sends Command.stateSwitchOptions, whose
 * ACTION_SWITCH_OPTIONS reply opens SwitchConfigPage for a result. The send, timeout and update
 * broadcasts open and close a shared progress dialog, with a retry prompt on timeout. The refresh
 * menu, the retry button and an OK result from SwitchConfigPage all issue
 * Command.stateDeviceCategory.
 */
package cc.ralnero.smarthome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import cc.ralnero.smarthome.adpter.DeviceListAdapter;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceInf;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.protocol.withgateway.SwitchOptions;
import cc.ralnero.smarthome.tool.LogHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 设备列表界面
 */
public class DeviceListPage extends BaseActivity implements ExpandableListView.OnChildClickListener{
	private static final String TAG = DeviceListPage.class.getSimpleName();
	
	private ActionBar mActionBar;
	
	private ExpandableListView devList;
	private DeviceListAdapter expListAdapter;
	/**
	 * Group order for the list: groupPosition N in onChildClick maps to category.get(N), so this
	 * list must stay in the same order the adapter was given.
	 */
	private List<DevCategory> category;
	/**
	 * Children of each group keyed by category; initItems only adds a category together with a
	 * non-empty list, so every key in category has rows here.
	 */
	private Map<DevCategory, List<DeviceInf>> collection;	
	
	/**
	 * Set true by both initDeviceListView and initItems, so once onCreate has built the list,
	 * every ACTION_DEVICE_LIST_UPDATED broadcast rebuilds it.
	 */
	private volatile boolean needRefreshView = false;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Request code for SwitchConfigPage; onActivityResult ignores results carrying any other code.
	 */
	private static final int REQ_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.i(TAG, "onCreate");
		
		setContentView(R.layout.device_list_page);
		
		initActionbar();
		initDeviceListView();
	}
	
	private void initList(){
		// With no active devices, the view drops the adapter it had, so no stale rows stay.
		if (category == null || category.isEmpty() || collection == null || collection.isEmpty()) {
			((ExpandableListView) findViewById(R.id.deviceList)).setAdapter((ExpandableListAdapter) null);
			return;
		}
		// A new adapter is made on every rebuild rather than updating the old one, so the view
		// shows exactly the lists initItems just produced.
		expListAdapter = new DeviceListAdapter(this, category, collection);
		devList = (ExpandableListView) findViewById(R.id.deviceList);
		devList.setSelector(R.drawable.gridview_bg);
		devList.setAdapter(expListAdapter);
		devList.setOnChildClickListener(this);
	}
	
	@Override
	protected IntentFilter getIntentFilter() {
		// Starts from the base class filter so its actions keep arriving alongside the four added
		// here.
		IntentFilter intentFilter = super.getIntentFilter();
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_SENT");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT");
		return intentFilter;
	}
	
	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		String action = intent.getAction();
		if (action.equals("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED")) {
			if (needRefreshView) {			
				initDeviceListView();
			}
//			设备列表更新意味着查询指令已经响应了
			hideProgressDialog();
		} else if (action.equals("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS")) {
			// The switch options arrive as a Serializable extra and are forwarded unchanged to
			// SwitchConfigPage under the key EXTRA_SWTICH, the string that page has to look up.
			SwitchOptions options = (SwitchOptions) intent.getSerializableExtra("cc.ralnero.smarthome.EXTRA_SWITCH_OPTIONS");
			Intent actIntent = new Intent(this, SwitchConfigPage.class);
			actIntent.putExtra("EXTRA_SWTICH", options);
			// Started for a result so that an OK return can trigger a fresh device query in
			// onActivityResult.
			startActivityForResult(actIntent, REQ_CODE);
		} else if (action.equals("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_SENT")) {
//			显示对话框，等待网关返回设备列表
			showProgressDialog();
		} else if (action.equals("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT")) {
			hideProgressDialog();
			
			// The waiting dialog is closed before the retry prompt opens, so only the prompt stays
			// on screen.
			popupRetryDialog();
		}
	}
	
	/**
	 * Rebuilds category and collection in a fixed group order: LIGHT, DIMMABLE_LIGHT, CURTAIN,
	 * SOCKET, EXISTENCE, LANDING, PROTOCOL_CONVERTER. Any category whose query returns null or
	 * nothing is skipped. For example, if only two dimmable lights and one socket are active,
	 * category becomes [DIMMABLE_LIGHT, SOCKET] and group 1 is the socket.
	 */
	private void initItems() { 	
		category = new ArrayList<DevCategory>();
		collection = new HashMap<DevCategory, List<DeviceInf>>();
		needRefreshView = true;
		
		ArrayList<LightItem> lightItems = DeviceHelper.queryActiveLightItems();
		if (lightItems != null && !lightItems.isEmpty()) {
			ArrayList<DeviceInf> umdimmableLightItems = new ArrayList<DeviceInf>();
			ArrayList<DeviceInf> dimmableLightItems = new ArrayList<DeviceInf>();
			// Lights are split by runtime type: a DimmableLightItem goes to its own group, every
			// other LightItem to LIGHT.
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
			ArrayList<DeviceInf> deviceItems = new ArrayList<DeviceInf>();
			// Copied into a DeviceInf list because collection holds List<DeviceInf>, and an
			// ArrayList<CurtainItem> can't be stored there directly; the same applies to the
			// groups below.
			deviceItems.addAll(curtainItems);
			collection.put(DevCategory.CURTAIN, deviceItems);
			category.add(DevCategory.CURTAIN);
		}
		
		ArrayList<SocketItem> socketItems = DeviceHelper.queryActiveSocketItems();				
		if (socketItems != null && !socketItems.isEmpty()) {
			ArrayList<DeviceInf> deviceItems = new ArrayList<DeviceInf>();
			deviceItems.addAll(socketItems);
			collection.put(DevCategory.SOCKET, deviceItems);
			category.add(DevCategory.SOCKET);
		}
		
		ArrayList<SwitchItem> existenceItems = DeviceHelper.queryActiveExistenceItems();
		if (existenceItems != null && !existenceItems.isEmpty()) {
			ArrayList<DeviceInf> deviceItems = new ArrayList<DeviceInf>();
			deviceItems.addAll(existenceItems);
			collection.put(DevCategory.EXISTENCE, deviceItems);
			category.add(DevCategory.EXISTENCE);
		}
		
		ArrayList<SwitchItem> landingItems = DeviceHelper.queryActiveLandingItems();
		if (landingItems != null && !landingItems.isEmpty()) {
			ArrayList<DeviceInf> deviceItems = new ArrayList<DeviceInf>();
			deviceItems.addAll(landingItems);
			collection.put(DevCategory.LANDING, deviceItems);
			category.add(DevCategory.LANDING);
		}
		
		ArrayList<SwitchItem> protocolConverterItems = DeviceHelper.queryActiveProtocolConverterItems();
		if (protocolConverterItems != null && !protocolConverterItems.isEmpty()) {
			ArrayList<DeviceInf> deviceItems = new ArrayList<DeviceInf>();
			deviceItems.addAll(protocolConverterItems);
			collection.put(DevCategory.PROTOCOL_CONVERTER, deviceItems);
			category.add(DevCategory.PROTOCOL_CONVERTER);
		}

	}
	
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("设备列表");
	}
	
	/**
	 * The dialog is created on first use and then reused by every later send broadcast.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.show();
	}
	
	/**
	 * Does nothing until a send broadcast has created the dialog, so an update or timeout
	 * broadcast arriving first just skips it.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
	
	private void popupRetryDialog() {
		String title = "消息超时";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the prompt closes only through retry, which re-sends the category
		// query, or exit, which finishes this page.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Command.stateDeviceCategory();
			}
		});
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quit();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void quit() {
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelper.i(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_list_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh item re-issues the device category query; every item still falls through to
		// the base class.
		if (item.getItemId() == R.id.refresh) {
			Command.stateDeviceCategory();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Order matters: initList reads the category and collection fields that initItems has just
	 * replaced.
	 */
	private synchronized void initDeviceListView() {
		needRefreshView = true;
		initItems();
		initList();
	}	
	
	private void showDeviceNameDialog(final DeviceItem item) {
		final EditText nameInput = new EditText(this);
		nameInput.setHint("设备名称不超过5个字符");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入新的设备名称");
		builder.setView(nameInput);
		// Null listeners here; the positive button's real handler is attached in onShow below.
		builder.setPositiveButton("确定", null);
		builder.setNegativeButton("取消", null);
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface showDialog) {
				// Override the positive button so the dialog stays open on invalid input
				Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String newName = nameInput.getText().toString().trim();
						// On an invalid name nothing else happens and the dialog stays open for
						// another try.
						if(UserInputChecker.isValidDeviceName(DeviceListPage.this, newName)) {
							boolean renamed = false;
							// Only lights, curtains and sockets have a rename call; any other
							// DeviceItem leaves renamed false and the dialog just closes.
							if (item instanceof LightItem) {
								renamed = DeviceHelper.updateLightName(item.getAreaId(), item.getId(), newName);
							} else if (item instanceof CurtainItem) {
								renamed = DeviceHelper.updateCurtainName(item.getAreaId(), item.getId(), newName);
							} else if (item instanceof SocketItem) {
								renamed = DeviceHelper.updateSocketName(item.getAreaId(), item.getId(), newName);
							}
							// The in-memory item and the list change only when DeviceHelper
							// reports success, so a failed update leaves the shown name as it was.
							if (renamed) {
								item.setName(newName);
								expListAdapter.notifyDataSetChanged();
							}
							// Dismissed for every valid name, whether or not the rename succeeded.
							dialog.dismiss();
						}
					}
				});
			}
		});
		dialog.show();		
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Resolves the clicked row through the same category order and collection that built the
		// adapter.
		DevCategory c = category.get(groupPosition);
		List<DeviceInf> list = collection.get(c);
		DeviceInf item = list.get(childPosition);
		if (item instanceof DeviceItem) {
			showDeviceNameDialog((DeviceItem) item);
		} else if (item instanceof SwitchItem) {
			// Sends the switch's id and its category's protocol device type; the answer comes back
			// later as the ACTION_SWITCH_OPTIONS broadcast.
			Command.stateSwitchOptions(((SwitchItem) item).getId(), c.toCliPtlDevType());
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE) {
			if (resultCode == RESULT_OK) {
				// A successful configuration re-issues the same category query as the refresh menu
				// item.
				Command.stateDeviceCategory();
			}
		}
	}
}
