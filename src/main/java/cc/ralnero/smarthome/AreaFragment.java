package cc.ralnero.smarthome;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.AreaAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.db.AreaDb;
import cc.ralnero.smarthome.tool.IntentHelper;

import java.util.List;

/**
 * Area page of ContainerPage (position FRAGMENT_AREA), also shown alone by AreaPage: a grid of the
 * active areas. A tap opens the area's devices, a long press its name and picture.
 */
public class AreaFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final int REQ_CODE = 1;

	private View rootView;

	private GridView areaGridView;

	private AreaAdapter areaAdapter;

	private List<AreaItem> areaItems;

	/**
	 * Set by initAreaView, so device-list broadcasts rebuild the grid only after the view has been
	 * created once.
	 */
	private volatile boolean needRefreshView = false;

	private Receiver broadcastReceiver;

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once here rather than with each view, which the pager may build again.
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		broadcastReceiver = new Receiver();
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.area_page, container, false);
		areaGridView = (GridView) rootView.findViewById(R.id.areaGrid);
		areaGridView.setSelector(R.drawable.gridview_bg);
		areaGridView.setOnItemClickListener(this);
		areaGridView.setOnItemLongClickListener(this);
		initAreaView();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Rebuilds the list and the adapter, so the pictures and names are read again.
	 */
	private synchronized void initAreaView() {
		needRefreshView = true;
		areaItems = AreaDb.queryActiveAreaItems();
		areaAdapter = new AreaAdapter(getActivity(), areaItems);
		areaGridView.setAdapter(areaAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AreaItem area = areaItems.get(position);
		IntentHelper.goAreaDetailPage(getActivity(), area.getId(), area.getName());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		IntentHelper.goAreaConfigPage(this, REQ_CODE, areaItems.get(position).getId());
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AreaConfigPage sets RESULT_OK only after the new name and picture are saved.
		if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
			initAreaView();
		}
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED".equals(intent.getAction())) {
				if (needRefreshView) {
					initAreaView();
				}
			}
		}
	}
}
