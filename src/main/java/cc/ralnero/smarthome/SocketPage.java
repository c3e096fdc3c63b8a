/*
 * Shows active sockets grouped by area in an expandable list and keeps their on/off flags in step
 * with the SocketState singleton. initItems joins AreaDb areas with SocketDb sockets once in
 * onCreate. The adapter holds those same SocketItem objects. The observer is added in onResume and
 * removed in onPause, so state changes update the items only while the page is in the foreground.
 * A socket state request is sent on each resume and when the message service becomes ready.
 */
package cc.ralnero.smarthome;

import android.os.Bundle;
import android.widget.ExpandableListView;

import cc.ralnero.smarthome.adpter.SocketListAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.db.AreaDb;
import cc.ralnero.smarthome.db.SocketDb;
import cc.ralnero.smarthome.model.SocketState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SocketPage extends BaseActivity {
	private List<AreaItem> areaItems;
	private Map<AreaItem, List<SocketItem>> socketItems;
	private ExpandableListView socketList;
	private SocketListAdapter adapter;
	/**
	 * One instance for the page's lifetime, so deleteObserver in onPause removes the same object
	 * that onResume added.
	 */
	private SocketObserver socketObserver = new SocketObserver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socket_page);
		initActionbar();
		initItems();
		socketList = (ExpandableListView) findViewById(R.id.socketList);
		adapter = new SocketListAdapter(this, areaItems, socketItems);
		socketList.setAdapter(adapter);
		socketList.setSelector(R.drawable.gridview_bg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SocketState.getInstance().addObserver(socketObserver);
		Command.stateDevice(CliPtlDevType.SOCKET);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SocketState.getInstance().deleteObserver(socketObserver);
	}

	/**
	 * Nested loop over areas and sockets: a socket is filed under the area whose id equals its
	 * areaId, and an area is kept only if it got at least one socket, in source order. Example:
	 * areas 1, 2, 3 and sockets with areaIds 1, 1, 3 give areaItems [1, 3], with two sockets under
	 * area 1.
	 */
	private void initItems() {
		areaItems = new ArrayList<AreaItem>();
		socketItems = new HashMap<AreaItem, List<SocketItem>>();

		ArrayList<AreaItem> srcAreaItems = AreaDb.queryAreaItemsWhichHasSocket();
		ArrayList<SocketItem> srcSocketItems = SocketDb.queryActiveSocketItems();

		Iterator<AreaItem> areaIter = srcAreaItems.iterator();
		while (areaIter.hasNext()) {
			AreaItem areaItem = areaIter.next();
			int areaId = areaItem.getId();

			Iterator<SocketItem> socketIter = srcSocketItems.iterator();
			while (socketIter.hasNext()) {
				SocketItem socketItem = socketIter.next();

				if (areaId == socketItem.getAreaId()) {
					// The list for an area is created on its first matching socket, which is also
					// what the later null check uses to decide whether to keep the area.
					if (socketItems.get(areaItem) == null) {
						socketItems.put(areaItem, new ArrayList<SocketItem>());
					}
					socketItems.get(areaItem).add(socketItem);
				}
			}
			if (socketItems.get(areaItem) != null) {
				areaItems.add(areaItem);
			}
		}
	}

	@SuppressWarnings("unused")
	private void debug() {
		ArrayList<SocketItem> list = new ArrayList<SocketItem>();
		list.add(new SocketItem(1, "插座1", 1));
		list.add(new SocketItem(2, "插座2", 2));
		SocketDb.updateSockets(list);
	}

	private void initActionbar() {
		getSupportActionBar().setTitle("插座控制");
	}

	/**
	 * java.util.Observable notifies on the thread that triggered the change, so the adapter
	 * refresh is posted to the UI thread.
	 */
	private void updateUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onMsgServiceReady() {
		super.onMsgServiceReady();
		// Sends the same request as onResume, so one also goes out once the message service is
		// available.
		Command.stateDevice(CliPtlDevType.SOCKET);
	}

	private class SocketObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			// Updates from any other Observable are ignored.
			if (observable instanceof SocketState) {
				Iterator<Map.Entry<AreaItem, List<SocketItem>>> entryIter = socketItems.entrySet().iterator();
				while (entryIter.hasNext()) {
					Map.Entry<AreaItem, List<SocketItem>> entry = entryIter.next();
					AreaItem areaItem = entry.getKey();
					int areaId = areaItem.getId();
					List<SocketItem> list = entry.getValue();
					Iterator<SocketItem> iter = list.iterator();
					while (iter.hasNext()) {
						SocketItem socketItem = iter.next();
						int socketId = socketItem.getId();
						
						// Only an explicit ON marks a socket on; any other action, including null,
						// sets it off. Items are changed in place and the list's shape stays the
						// same, so notifyDataSetChanged is enough.
						CliPtlAction action = SocketState.getInstance().getSpecSocketState(areaId, socketId);
						if (CliPtlAction.ON.equals(action)) {
							socketItem.setTurnOn(true);
						} else {
							socketItem.setTurnOn(false);
						}
					}
				}
				updateUi();
			}
		}
	}
}
