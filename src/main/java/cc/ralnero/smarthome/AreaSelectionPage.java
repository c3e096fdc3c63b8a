/*
 * Lists all areas in a grid and returns the tapped one to the caller as an activity result. The
 * intent action chooses the reply: ACTION_SWITCH returns only the area, while ACTION_PORT also
 * echoes back the port id the page was started with. With no action the page finishes at once.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.AreaAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.model.Area;

import java.util.List;

public class AreaSelectionPage extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Action and extra keys shared with the pages that start this one for a result.
	 */
	public static String ACTION_SWITCH = "ACTION_SWITCH";
	public static String EXTRA_SELECTED_AREA = "EXTRA_SELECTED_AREA";
	public static String ACTION_PORT = "ACTION_PORT";
	public static String EXTRA_PORT_ID = "EXTRA_PORT_ID";
	
	private List<AreaItem> areaItems;
	private GridView gridView;
	private ActionBar mActionBar;
	private AreaAdapter areaAdapter;
	private String action;
	private int portId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_page);
		initActionbar();
		
		action = getIntent().getAction();
		if (action == null) {
			finish();
		} else {
			// The condition reduces to the action being ACTION_PORT, and a missing port id reads
			// as -1.
			if (!ACTION_SWITCH.equals(action) && ACTION_PORT.equals(action)) {
				portId = getIntent().getIntExtra(EXTRA_PORT_ID, -1);
			}
			
			// The same list backs the adapter and onItemClick, so a grid position indexes straight
			// into it.
			areaItems = Area.getAreaItems();
			gridView = (GridView) findViewById(R.id.areaGrid);
			areaAdapter = new AreaAdapter(this, areaItems);

			gridView.setSelector(R.drawable.gridview_bg);
			gridView.setAdapter(areaAdapter);
			gridView.setOnItemClickListener(this);
		}
	}
	
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("选择一个区域");
	}
	
	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// For any action other than the two known ones, a tap does nothing and the page stays
		// open.
		AreaItem areaItem = areaItems.get(position);
		if (ACTION_SWITCH.equals(action)) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECTED_AREA, areaItem);
			setResult(RESULT_OK, intent);
			finish();
		} else if (ACTION_PORT.equals(action)) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_SELECTED_AREA, areaItem);
			// The port id from the starting intent is returned unchanged, so it is -1 if none was
			// given.
			intent.putExtra(EXTRA_PORT_ID, portId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
