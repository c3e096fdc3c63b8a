/*
 * Shows the areas that have curtains in a horizontal gallery, the active curtains of the selected
 * area in a grid, and on, stop and off buttons that send commands for the chosen curtain.
 * Selecting an area resets the curtain choice to that area's first curtain, and tapping a grid
 * cell changes it. The on and off button backgrounds mirror what CurtainState reports for the
 * chosen curtain. While resumed, the fragment observes CurtainState and asks for curtain states,
 * and a local device-list-updated broadcast rebuilds the gallery from fresh area data.
 */
package cc.ralnero.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.AreaGalleryAdapter;
import cc.ralnero.smarthome.adpter.CurtainAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.CurtainState;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class CurtainFragment extends Fragment implements
		EcoGalleryAdapterView.OnItemSelectedListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private View rootView;

	/**
	 * Set by the first initAreaView and not cleared anywhere in this class, so once the view is
	 * built every device-list broadcast rebuilds the gallery.
	 */
	private volatile boolean needRefreshView = false;

	private ActionBar actionBar;

	private EcoGallery areaGallery;

	private AreaGalleryAdapter areaAdapter;

	/**
	 * Backs curtainAdapter, and onItemClick indexes it by grid position, so it must be replaced
	 * together with the adapter.
	 */
	private List<CurtainItem> curtainItems;

	private GridView curtainGridView;

	private CurtainAdapter curtainAdapter;

	/**
	 * The list the gallery adapter was built from; onItemSelected indexes it by gallery position.
	 */
	private List<AreaItem> areaItems;

	private AreaItem lastChosenAreaItem;

	/**
	 * Null when the selected area has no active curtains, and then onClick sends nothing and
	 * updateButtons does nothing.
	 */
	private CurtainItem lastChosenCurtainItem;

	/**
	 * Created only when at least one area has curtains; onClick reaches it only after an area has
	 * been selected, which needs that gallery.
	 */
	private ButtonGroupViewHolder buttonGroupViewHolder;

	/**
	 * Keeps the three control buttons so onClick can tell them apart by identity.
	 */
	private static class ButtonGroupViewHolder {
		Button onButton;
		Button stopButton;
		Button offButton;
	}

	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it lives exactly as long as
	 * the view.
	 */
	private Receiver broadcastReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A single instance, so deleteObserver in onPause removes the same object that onResume added.
	 */
	private CurtainObserver curtainObserver = new CurtainObserver();
	private class CurtainObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			if (observable instanceof CurtainState) {
				// Observers run on whichever thread notifies them, so the button refresh is posted
				// to the UI thread.
				updateButtonsOnUiThread();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		CurtainState.getInstance().addObserver(curtainObserver);
		// The observer is added before curtain states are requested, so any CurtainState change
		// after this point refreshes the buttons.
		Command.stateDevice(CliPtlDevType.CURTAIN);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without this the observer would keep touching views while the fragment is not in the
		// foreground.
		CurtainState.getInstance().deleteObserver(curtainObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.curtain_page, container, false);
		curtainGridView = (GridView) rootView
				.findViewById(R.id.curtainGridView);
		curtainGridView.setOnItemClickListener(this);
		curtainGridView.setSelector(R.drawable.gridview_bg);

		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		broadcastReceiver = new Receiver();
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

		// Must run after rootView is assigned, since it looks up the gallery and buttons inside
		// it.
		initAreaView();
		return rootView;
	}

	/**
	 * Rebuilds the gallery and rewires the buttons from current area data; when no area has
	 * curtains it changes nothing and any earlier gallery and list stay in use.
	 */
	private synchronized void initAreaView() {
		needRefreshView = true;
		// Taken into areaItems only when the gallery is rebuilt, as a kept gallery indexes the
		// list it was built from.
		List<AreaItem> items = Area.getAreaItemsWhichHasCurtain();
		if (items != null && !items.isEmpty()) {
			areaItems = items;
			// The buttons only get click listeners here, so with no curtain areas they do nothing
			// when tapped.
			initButtonGroupView();
			areaAdapter = new AreaGalleryAdapter(getActivity(), areaItems);
			areaGallery = (EcoGallery) rootView.findViewById(R.id.gallery);
			areaGallery.setAdapter(areaAdapter);
			// enable update UI while the gallery is scrolling
			areaGallery.setCallbackDuringFling(true);
			areaGallery.setOnItemSelectedListener(this);
		}
	}

	private void initButtonGroupView() {
		buttonGroupViewHolder = new ButtonGroupViewHolder();
		buttonGroupViewHolder.onButton = (Button) rootView
				.findViewById(R.id.onButton);
		buttonGroupViewHolder.onButton.setOnClickListener(this);

		buttonGroupViewHolder.stopButton = (Button) rootView
				.findViewById(R.id.stopButton);
		buttonGroupViewHolder.stopButton.setOnClickListener(this);

		buttonGroupViewHolder.offButton = (Button) rootView
				.findViewById(R.id.offButton);
		buttonGroupViewHolder.offButton.setOnClickListener(this);
	}

	@Override
	public void onItemSelected(EcoGalleryAdapterView<?> parent, View view,
			int position, long id) {

		// The fragment is listener for the gallery only, but the check keeps other adapter views
		// from being treated as area choices.
		if (parent == areaGallery) {

			// Cleared first so that, if the new area has no active curtains, the buttons cannot
			// act on a curtain from the previous area.
			lastChosenCurtainItem = null;

			AreaItem ai = areaItems.get(position);
			// Only one area carries the chosen flag at a time; the adapter refresh redraws the
			// highlight.
			if (null != lastChosenAreaItem) {
				lastChosenAreaItem.setChosen(false);
			}

			lastChosenAreaItem = ai;
			ai.setChosen(true);
			areaAdapter.notifyDataSetChanged();

			int areaId = areaItems.get(position).getId();
			curtainItems = DeviceHelper.queryActiveCurtainItemsInArea(areaId);

			if (null != curtainItems && !curtainItems.isEmpty()) {// 判断该区域是否有窗帘控制设备存在
				curtainAdapter = new CurtainAdapter(getActivity(), curtainItems);
				// The first curtain is preselected, so with three active curtains in an area the
				// one at index 0 is chosen and the buttons work at once.
				CurtainItem ci = curtainItems.get(0);
				ci.setChosen(true);
				lastChosenCurtainItem = ci;
				curtainGridView.setAdapter(curtainAdapter);
				// Button highlights follow the newly preselected curtain.
				updateButtons();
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
		// Both an area and a curtain must be chosen; the area id and device id are sent together
		// with the action.
		if (null != lastChosenAreaItem && null != lastChosenCurtainItem) {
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
				ToastHelper.show(getActivity(), "未选中区域");
			}
			if (null == lastChosenCurtainItem) {
				ToastHelper.show(getActivity(), "未选中窗帘");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == curtainGridView) {
			// The grid position indexes curtainItems, which is the same list the current
			// curtainAdapter shows.
			CurtainItem ci = curtainItems.get(position);
			if (null != lastChosenCurtainItem) {
				// Moves the chosen flag so only the tapped curtain is highlighted after the
				// adapter refresh.
				lastChosenCurtainItem.setChosen(false);
			}
			lastChosenCurtainItem = ci;
			ci.setChosen(true);
			curtainAdapter.notifyDataSetChanged();
			updateButtons();
		}
	}

	private void updateButtonsOnUiThread() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateButtons();
			}
		});
	}

	/**
	 * Highlights on for ON and off for OFF; any other state, including none known, shows both
	 * unpressed, and the stop button is never highlighted.
	 */
	private void updateButtons() {
		if (lastChosenCurtainItem != null) {
			CliPtlAction curtainState = CurtainState.getInstance()
					.getSpecCurtainState(lastChosenCurtainItem.getAreaId(),
							lastChosenCurtainItem.getId());
			if (CliPtlAction.ON.equals(curtainState)) {
				buttonGroupViewHolder.onButton.setBackgroundResource(R.drawable.button_pressed);
				buttonGroupViewHolder.offButton.setBackgroundResource(R.drawable.button);
			} else if (CliPtlAction.OFF.equals(curtainState)) {
				buttonGroupViewHolder.onButton.setBackgroundResource(R.drawable.button);
				buttonGroupViewHolder.offButton.setBackgroundResource(R.drawable.button_pressed);
			} else {
				buttonGroupViewHolder.onButton.setBackgroundResource(R.drawable.button);
				buttonGroupViewHolder.offButton.setBackgroundResource(R.drawable.button);
			}
		}
	}

	/**
	 * Rebuilds the area gallery when the device list changes, but only after the view has been
	 * built once.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED".equals(action)) {
				if (needRefreshView) {
					initAreaView();
				}
			}

		}

	}

}
