/*
 * Builds the utility menu, a grid of three entries (light, curtain and socket). Each entry is a
 * GeneralItem with a label and an icon, and GeneralGridAdapter renders them. This activity also
 * handles taps on the grid. The first two entries open ContainerPage through IntentHelper with a
 * fragment constant. The third starts SocketPage directly.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.ralnero.smarthome.adpter.GeneralGridAdapter;
import cc.ralnero.smarthome.bean.GeneralItem;
import cc.ralnero.smarthome.tool.IntentHelper;

import java.util.ArrayList;
import java.util.List;

public class UtilityPage extends BaseActivity implements AdapterView.OnItemClickListener{
	private ActionBar mActionBar;
	private GridView gridView;
	private GeneralGridAdapter utlityGridAdapter;
	private List<GeneralItem> uilityItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化
		setContentView(R.layout.area_page);
		initActionbar();
		
		// The order of these items fixes the grid positions that onItemClick switches on.
		// Inserting or reordering items means updating the switch cases too, or taps will open the
		// wrong page.
		uilityItems = new ArrayList<GeneralItem>();
		uilityItems.add(0, new GeneralItem("灯光控制", R.drawable.utility_icon_light));
		uilityItems.add(1, new GeneralItem("窗帘控制", R.drawable.utility_icon_curtain));
		uilityItems.add(2, new GeneralItem("插座控制", R.drawable.utility_icon_socket));
		
		gridView = (GridView) findViewById(R.id.areaGrid);
		utlityGridAdapter = new GeneralGridAdapter(this, uilityItems);
		gridView.setSelector(R.drawable.gridview_bg);
		gridView.setAdapter(utlityGridAdapter);
		gridView.setOnItemClickListener(this);
	}
	
	private void initActionbar(){
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("功能");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position is the item's index in uilityItems as built in onCreate. A position outside 0
		// to 2 falls to default and does nothing.
		switch(position){
			case 0:// "灯光控制"
				IntentHelper.goContainerPage(this, ContainerPage.FRAGMENT_LIGHT);
				break;
			case 1:// "窗帘控制"
				IntentHelper.goContainerPage(this, ContainerPage.FRAGMENT_CURTAIN);
				break;
			case 2:// "插座控制"
				Intent intent = new Intent(this, SocketPage.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}

}
