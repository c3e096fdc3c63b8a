/*
 * Activity form of the curtain screen: an area gallery drives a grid of that area's active
 * curtains, and on, stop and off buttons send commands for the chosen curtain. Device-list-updated
 * broadcasts come through BaseActivity's filter and callback and rebuild the gallery from fresh
 * area data. Unlike the fragment, it neither observes curtain state nor changes button
 * backgrounds, and it titles the action bar.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.AreaGalleryAdapter;
import cc.ralnero.smarthome.adpter.CurtainAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.List;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class CurtainPage extends BaseActivity implements
		EcoGalleryAdapterView.OnItemSelectedListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Set by the first initAreaView and not cleared in this class, so every later device-list
	 * broadcast rebuilds the gallery.
	 */
	private volatile boolean needRefreshView = false;

	private ActionBar actionBar;

	private EcoGallery areaGallery;

	private AreaGalleryAdapter areaAdapter;

	private List<CurtainItem> curtainItems;

	private GridView curtainGridView;

	private CurtainAdapter curtainAdapter;

	/**
	 * The list the gallery adapter was built from; onItemSelected indexes it by gallery position.
	 */
	private List<AreaItem> areaItems;

	private AreaItem lastChosenAreaItem;

	/**
	 * Null when the selected area has no active curtains, which makes onClick send nothing.
	 */
	private CurtainItem lastChosenCurtainItem;

	private ButtonGroupViewHolder buttonGroupViewHolder;

	private static class ButtonGroupViewHolder {
		Button onButton;
		Button stopButton;
		Button offButton;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById, and the grid is wired before
		// initAreaView so area selection can fill it.
		setContentView(R.layout.curtain_page);
		initActionbar();
		
		curtainGridView = (GridView) findViewById(R.id.curtainGridView);
		curtainGridView.setOnItemClickListener(this);
		curtainGridView.setSelector(R.drawable.gridview_bg);
		
		initAreaView();	
	}

	/**
	 * Rebuilds the gallery and rewires the buttons; when no area has curtains nothing changes and
	 * the earlier gallery and list stay in use.
	 */
	private synchronized void initAreaView(){
		needRefreshView = true;
		// Taken into areaItems only when the gallery is rebuilt, as a kept gallery indexes the
		// list it was built from.
		List<AreaItem> items = Area.getAreaItemsWhichHasCurtain();
		if (items != null && !items.isEmpty()) {
			areaItems = items;
			initButtonGroupView();
			areaAdapter = new AreaGalleryAdapter(this, areaItems);
			areaGallery = (EcoGallery) findViewById(R.id.gallery);
			areaGallery.setAdapter(areaAdapter);
			// enable update UI while the gallery is scrolling
			areaGallery.setCallbackDuringFling(true);
			areaGallery.setOnItemSelectedListener(this);
		}
	}
	
	@Override
	protected IntentFilter getIntentFilter() {
		// Extends the base filter instead of replacing it, so the actions BaseActivity listens for
		// keep arriving.
		IntentFilter filter = super.getIntentFilter();
		filter.addAction("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		return filter;
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		// The base handling runs first for every broadcast; only the device-list action is handled
		// here.
		super.onBroadcastReceived(context, intent);
		final String action = intent.getAction();
		if ("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED".equals(action)) {
			if(needRefreshView){
				initAreaView();		
			}
		}
	}
	
	private void initButtonGroupView() {
		buttonGroupViewHolder = new ButtonGroupViewHolder();
		buttonGroupViewHolder.onButton = (Button) findViewById(R.id.onButton);
		buttonGroupViewHolder.onButton.setOnClickListener(this);

		buttonGroupViewHolder.stopButton = (Button) findViewById(R.id.stopButton);
		buttonGroupViewHolder.stopButton.setOnClickListener(this);

		buttonGroupViewHolder.offButton = (Button) findViewById(R.id.offButton);
		buttonGroupViewHolder.offButton.setOnClickListener(this);
	}

	private void initActionbar() {
		actionBar = getSupportActionBar();
		actionBar.setTitle("窗帘控制");
	}

	@Override
	public void onItemSelected(EcoGalleryAdapterView<?> parent, View view,
			int position, long id) {
		if (parent == areaGallery) {
			
			// Cleared first so the buttons cannot act on a curtain from the previous area if the
			// new one has none.
			lastChosenCurtainItem = null;
			
			AreaItem ai = areaItems.get(position);
			if (null != lastChosenAreaItem) {
				lastChosenAreaItem.setChosen(false);
			}
			
			lastChosenAreaItem = ai;
			ai.setChosen(true);
			areaAdapter.notifyDataSetChanged();
			
			int areaId = areaItems.get(position).getId();
			curtainItems = DeviceHelper.queryActiveCurtainItemsInArea(areaId);
			
			if (null != curtainItems && !curtainItems.isEmpty()) {// 判断该区域是否有窗帘控制设备存在
				curtainAdapter = new CurtainAdapter(this, curtainItems);
				// The first active curtain is preselected, so the buttons work right after an area
				// is chosen.
				CurtainItem ci = curtainItems.get(0);
				ci.setChosen(true);
				lastChosenCurtainItem = ci;
				curtainGridView.setAdapter(curtainAdapter);
			} else {
				// An area without active curtains empties the grid, so no curtain of the previous
				// area stays on screen to be tapped.
				curtainGridView.setAdapter(null);
			}
		}

	}

	@Override
	public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		// Both an area and a curtain must be chosen before any command is sent.
		if (null != lastChosenAreaItem
				&& null != lastChosenCurtainItem
				) {
			int areaId = lastChosenAreaItem.getId();
			int deviceId = lastChosenCurtainItem.getId();
			if (v == buttonGroupViewHolder.onButton) {
				Command.ctlDevice(CliPtlDevType.CURTAIN, deviceId, areaId,
						CliPtlAction.ON);
			} else if (v == buttonGroupViewHolder.stopButton) {
				Command.ctlDevice(CliPtlDevType.CURTAIN, deviceId, areaId,
						CliPtlAction.STOP);
			} else if (v == buttonGroupViewHolder.offButton) {
				Command.ctlDevice(CliPtlDevType.CURTAIN, deviceId, areaId,
						CliPtlAction.OFF);
			}
		} else {
			// Each missing choice gets its own toast, so both show when neither is set.
			if (null == lastChosenAreaItem) {
				ToastHelper.show(this, "未选中区域");
			}
			if (null == lastChosenCurtainItem) {
				ToastHelper.show(this, "未选中窗帘");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == curtainGridView) {
			// The grid position indexes curtainItems, the list behind the current curtainAdapter.
			CurtainItem ci = curtainItems.get(position);
			if (null != lastChosenCurtainItem) {
				lastChosenCurtainItem.setChosen(false);
			}
			lastChosenCurtainItem = ci;
			ci.setChosen(true);
			curtainAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onMsgServiceReady() {
		super.onMsgServiceReady();
	}
}
