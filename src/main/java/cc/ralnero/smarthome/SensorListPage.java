/*
 * Lists the active existence and landing switch items from DeviceHelper as an expandable list
 * grouped by DevCategory, and drives switch configuration through broadcasts. Tapping a child
 * sends Command.stateSwitchOptions. When an ACTION_SWITCH_OPTIONS broadcast arrives,
 * SwitchConfigPage opens for a result, and an OK result sends Command.stateDeviceCategory. The
 * list-sent, list-updated and list-timeout broadcasts show the progress dialog, rebuild the list
 * and hide the dialog, or offer a retry. category and collection are replaced together on each
 * rebuild, and onChildClick reads them by the adapter's group and child positions.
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
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import cc.ralnero.smarthome.adpter.SensorListAdapter;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.protocol.withgateway.SwitchOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorListPage extends BaseActivity implements ExpandableListView.OnChildClickListener {
	/**
	 * Identifies the SwitchConfigPage request, so onActivityResult reacts only to that page's
	 * result.
	 */
	private static final int REQ_CODE = 1;
	/**
	 * Gates whether a list-updated broadcast rebuilds the view; initDeviceListView and initItems
	 * both set it true, and onCreate calls initDeviceListView, so after onCreate every update
	 * rebuilds.
	 */
	private volatile boolean needRefreshView = false;
	private ActionBar mActionBar;
	private ExpandableListView devList;
	private SensorListAdapter expListAdapter;
	private ProgressDialog progressDialog;
	
	/**
	 * Group order for the list; a category is added here only when it is also put into collection
	 * with a non-empty list.
	 */
	private List<DevCategory> category;
	/**
	 * Children per category; onChildClick looks lists up by the DevCategory found at the clicked
	 * group position.
	 */
	private Map<DevCategory, List<SwitchItem>> collection;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list_page);
		initActionbar();
		initDeviceListView();
	}
	
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("开关列表");
	}
	
	@Override
	protected IntentFilter getIntentFilter() {
		// Starts from the base filter so base-class actions still arrive;
		// super.onBroadcastReceived is called first to handle them.
		IntentFilter intentFilter = super.getIntentFilter();
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_SENT");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT");
		return intentFilter;
	}
	@Override
	protected void onBroadcastReceived(Context context,Intent intent) {
		super.onBroadcastReceived(context, intent);
		String action = intent.getAction();
		if (action.equals("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED")) {
			// The progress dialog shown on ACTION_SWITCH_LIST_SENT is hidden after the rebuild,
			// whether or not a rebuild happened.
			if (needRefreshView) {
				initDeviceListView();
			}
			hideProgressDialog();
		} else if (action.equals("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS")) {
			// The options extra is passed straight through to SwitchConfigPage under the key
			// "EXTRA_SWTICH".
			SwitchOptions options = (SwitchOptions)intent
				.getSerializableExtra("cc.ralnero.smarthome.EXTRA_SWITCH_OPTIONS");
			Intent actIntent = new Intent(this, SwitchConfigPage.class);
			actIntent.putExtra("EXTRA_SWTICH", options);
			startActivityForResult(actIntent, REQ_CODE);
		} else if (action.equals("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_SENT")) {
			showProgressDialog();
		} else if (action.equals("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT")) {
			// On timeout the progress dialog goes first, then a modal retry dialog takes its
			// place.
			hideProgressDialog();
			popupRetryDialog();
		}
	}
	/**
	 * Synchronized on the activity so concurrent rebuilds run one at a time; both lists are
	 * replaced by initItems before initList builds the adapter from them.
	 */
	private synchronized void initDeviceListView() {
		needRefreshView = true;
		initItems();
		initList();
	}
	/**
	 * Builds fresh lists on each call, so the previous adapter keeps the old ones until initList
	 * replaces it. EXISTENCE is checked before LANDING, so it is group 0 when both exist. Example:
	 * no existence items and three landing items gives category [LANDING], with group 0 holding
	 * three children. Each query result is copied into a new list.
	 */
	private void initItems() {
		category = new ArrayList<DevCategory>();
		collection = new HashMap<DevCategory, List<SwitchItem>>();
		needRefreshView = true;
		ArrayList<SwitchItem> existenceItems = DeviceHelper
			.queryActiveExistenceItems();
		if (existenceItems != null && !existenceItems.isEmpty()) {
			ArrayList<SwitchItem> deviceItems = new ArrayList<SwitchItem>();
			deviceItems.addAll(existenceItems);
			collection.put(DevCategory.EXISTENCE, deviceItems);
			category.add(DevCategory.EXISTENCE);
		}
		ArrayList<SwitchItem> landingItems = DeviceHelper
			.queryActiveLandingItems();
		if (landingItems != null && !landingItems.isEmpty()) {
			ArrayList<SwitchItem> deviceItems = new ArrayList<SwitchItem>();
			deviceItems.addAll(landingItems);
			collection.put(DevCategory.LANDING, deviceItems);
			category.add(DevCategory.LANDING);
		}
	}
	private void initList() {
		// With no items, the list drops the adapter it had, so no stale rows stay.
		if (category == null || category.isEmpty()) {
			((ExpandableListView) findViewById(R.id.deviceList)).setAdapter((ExpandableListAdapter) null);
			return;
		}
		// initItems fills both structures together, so this only returns early when initItems has
		// not run.
		if (collection == null || collection.isEmpty()) {
			return;
		}
		
		// A new adapter is built on every rebuild instead of updating the old one, so it always
		// reads the current category and collection.
		expListAdapter = new SensorListAdapter(SensorListPage.this, 
			category, collection);
		devList = (ExpandableListView)findViewById(R.id.deviceList);
		devList.setSelector(R.drawable.gridview_bg);
		devList.setAdapter(expListAdapter);
		devList.setOnChildClickListener(this);
	}

	/**
	 * Created lazily on first use and reused afterwards, so repeated list-sent broadcasts show the
	 * same dialog.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.show();
	}
	private void hideProgressDialog() {
		// Null when the dialog was never shown, for example a timeout before any list-sent
		// broadcast.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
	
	private void popupRetryDialog() {
		final String title = "配置消息超时";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancellable, so the user must pick retry, which resends the category request, or
		// exit, which finishes the page.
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
	protected boolean isNetworkStatusBarNeeded() {
		return true;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, 
		int groupPosition, int childPosition, long id) {
		// groupPosition indexes category, and childPosition indexes that category's list. This
		// holds because the adapter was built from these same two structures. The request carries
		// the item id and the category's protocol device type, and returning true consumes the
		// click.
		DevCategory c = category.get(groupPosition);
		List<SwitchItem> list = collection.get(c);
		SwitchItem item = list.get(childPosition);
		Command.stateSwitchOptions(item.getId(), c.toCliPtlDevType());
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including cancel, leaves the list as it is; only RESULT_OK re-requests
		// the device categories.
		if (requestCode == REQ_CODE && resultCode == RESULT_OK) {
			Command.stateDeviceCategory();
		}
	}
}
