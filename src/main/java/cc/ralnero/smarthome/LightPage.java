/*
 * An Android screen that shows a grid of areas and four numbered light buttons, each with a halo
 * view marking a light that is on. Tapping an area selects or deselects it and enables the buttons
 * for that area's lights. Tapping an enabled button sends the opposite of the state its halo
 * shows. The all-down button switches off the selected area, or every area after confirmation.
 * Observers registered in onResume and removed in onPause receive LightState and AreaState changes
 * and redraw on the UI thread, and state requests go out on resume, on message-service readiness
 * and on the refresh menu item.
 */
package cc.ralnero.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import cc.ralnero.smarthome.adpter.LightPageAreaAdapter;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.AreaState;
import cc.ralnero.smarthome.model.LightState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class LightPage extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnTouchListener, View.OnClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Halo views for lights 1 to 4; a visible halo means the last reported state for that light is
	 * ON, and onClick reads it to decide which command to send.
	 */
	private static class HaloHolder { // 标志灯状态
		ImageView halo1, halo2, halo3, halo4;
	}

	/**
	 * Light button views for ids 1 to 4; onClick maps a clicked view back to its id by comparing
	 * view references.
	 */
	private static class LightHolder { // 灯ID与灯的映射
		ImageView light1, light2, light3, light4;
	}

	private GridView areaGridView;

	private ArrayList<AreaItem> areaItems;

	private ImageButton allDownView, allDownButton;

	/**
	 * Null means no area is selected; it decides whether all-down targets one area or all areas,
	 * and whether light buttons do anything.
	 */
	private AreaItem lastChosenAreaItem = null; // 记录上次选中的组

	private LightPageAreaAdapter areaAdapter;

	// 选中区域中的灯
	private ArrayList<LightItem> chosenLightItems;

	private ActionBar mActionBar;

	/**
	 * Observers are created once so onPause can remove exactly the instances added in onResume.
	 */
	private NoDisturbObserver noDisturbObserver = new NoDisturbObserver();

	private LightObserver lightObserver = new LightObserver();

	private HaloHolder haloHolder;

	private LightHolder lightHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_page);
		initActionbar();
		initAreaViews();
		initHaloViews();
		initLightViews();
		initAllDownButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Observers are registered before the state request so that replies to sendStateCommand
		// reach this page.
		LightState.getInstance().addObserver(lightObserver);
		AreaState.getInstance().addObserver(noDisturbObserver);
		sendStateCommand();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LightState.getInstance().deleteObserver(lightObserver);
		AreaState.getInstance().deleteObserver(noDisturbObserver);
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("灯光控制");
	}

	private void initAreaViews() {
		// When Area returns null, the grid gets no adapter or listeners.
		areaItems = Area.getAreaItems();
		// 检测数据有效性
		if (areaItems != null) {
			areaGridView = (GridView) findViewById(R.id.roomGroup);
			areaAdapter = new LightPageAreaAdapter(this, areaItems);
			areaGridView.setAdapter(areaAdapter);
			areaGridView.setOnItemClickListener(this);
			areaGridView.setOnItemLongClickListener(this);
		}
	}

	private void initAllDownButton() {
		allDownView = (ImageButton) findViewById(R.id.all_down_button);
		// Click and touch listeners go on the space-occupying button, while onTouch draws the
		// pressed look on allDownView.
		allDownButton = (ImageButton) findViewById(R.id.all_down_button_sapce_occupying);
		allDownButton.setOnTouchListener(this);
		allDownButton.setOnClickListener(this);

	}

	private void initLightViews() {
		lightHolder = new LightHolder();
		lightHolder.light1 = (ImageView) findViewById(R.id.lightButton1);
		lightHolder.light1.setOnClickListener(this);
		lightHolder.light2 = (ImageView) findViewById(R.id.lightButton2);
		lightHolder.light2.setOnClickListener(this);
		lightHolder.light3 = (ImageView) findViewById(R.id.lightButton3);
		lightHolder.light3.setOnClickListener(this);
		lightHolder.light4 = (ImageView) findViewById(R.id.lightButton4);
		lightHolder.light4.setOnClickListener(this);
	}

	private void initHaloViews() {
		haloHolder = new HaloHolder();
		haloHolder.halo1 = (ImageView) findViewById(R.id.halo1);
		haloHolder.halo2 = (ImageView) findViewById(R.id.halo2);
		haloHolder.halo3 = (ImageView) findViewById(R.id.halo3);
		haloHolder.halo4 = (ImageView) findViewById(R.id.halo4);
		// Halos start hidden because nothing is selected yet.
		setAllHaloVisibility(View.INVISIBLE);
	}

	/**
	 * Maps ids 1 to 4 onto the halo views through nested conditionals, so id 3 returns halo3's
	 * visibility; any other id throws.
	 */
	private int getHaloVisibility(int id) {
		if (id < 1 || id > 4) {
			throw new IllegalArgumentException("id must 1-4");
		}
		return id == 1 ? haloHolder.halo1.getVisibility() : (id == 2 ? haloHolder.halo2
				.getVisibility() : (id == 3 ? haloHolder.halo3.getVisibility()
				: haloHolder.halo4.getVisibility()));
	}

	private void setHaloVisibility(int id, int visibility) {
		if (id < 1 || id > 4) {
			throw new IllegalArgumentException("id must 1-4");
		}
		if (id == 1) {
			haloHolder.halo1.setVisibility(visibility);
		} else if (id == 2) {
			haloHolder.halo2.setVisibility(visibility);
		} else if (id == 3) {
			haloHolder.halo3.setVisibility(visibility);
		} else {
			haloHolder.halo4.setVisibility(visibility);
		}
	}

	private void setAllHaloVisibility(int visibility) {
		// Visits ids 1 to 4 inclusive, the only range setHaloVisibility accepts.
		for (int i = 1; i < 5; i++) {
			setHaloVisibility(i, visibility);
		}
	}

	private void setAllLightAvailability(boolean isAvailiable) {
		for (int i = 1; i < 5; i++) {
			setLightAvailability(i, isAvailiable);
		}
	}

	/**
	 * Shows availability only by swapping the drawable; the view's click listener stays in place
	 * either way.
	 */
	private void setLightAvailability(int id, boolean isAvailiable) {
		if (id < 1 || id > 4) {
			throw new IllegalArgumentException("id must 1-4");
		}
		int resId;
		if (isAvailiable) {
			resId = R.drawable.style_button_light;
		} else {
			resId = R.drawable.style_button_light_unavailable;
		}
		if (id == 1) {
			lightHolder.light1.setImageResource(resId);
		} else if (id == 2) {
			lightHolder.light2.setImageResource(resId);
		} else if (id == 3) {
			lightHolder.light3.setImageResource(resId);
		} else {
			lightHolder.light4.setImageResource(resId);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Selection goes from null to the tapped area, back to null when the same area is tapped
		// again, or moves to a new area after clearing the old area's chosen flag.
		AreaItem area = areaItems.get(position);
		if (!area.hasLight()) {
			ToastHelper.show(this, "此区域未配置灯光");
		} else {
			// 从无选中到有选中 lastChosenAreaItem: null -> AreaItem
			if (lastChosenAreaItem == null) {
				area.setChosen(true);
				lastChosenAreaItem = area;
			} else {
				// 取消选中已选物品 lastChosenAreaItem: AreaItem -> null
				if (lastChosenAreaItem == area) {
					lastChosenAreaItem = null;
					area.setChosen(false);
				} else {
					// 更换选中物品 lastChosenAreaItem: AreaItem1 -> AreaItem2
					lastChosenAreaItem.setChosen(false);
					area.setChosen(true);
					lastChosenAreaItem = area;
				}
			}
			if (lastChosenAreaItem != null) {
				// 有选中物品
				chosenLightItems = Area.getLightItemsInArea(lastChosenAreaItem
						.getId());
				// Everything is reset before enabling, so buttons for ids absent from the area
				// stay unavailable. For example, with lights 1 and 3 and only light 1 reported ON,
				// buttons 1 and 3 are enabled, halo 1 shows, and ids 2 and 4 stay unavailable and
				// hidden.
				setAllHaloVisibility(View.INVISIBLE);
				setAllLightAvailability(false);
				// A list with more than four items leaves all buttons unavailable, and light ids
				// outside 1 to 4 are skipped.
				if (chosenLightItems != null && !chosenLightItems.isEmpty()
						&& chosenLightItems.size() <= 4) {
					Iterator<LightItem> iter = chosenLightItems.iterator();
					while (iter.hasNext()) {
						LightItem lightItem = iter.next();
						int lightId = lightItem.getId();
						if (lightId >= 1 && lightId <= 4) {
							setLightAvailability(lightId, true);
							CliPtlAction action = LightState.getInstance()
									.getSpecLightState(area.getId(),
											lightId);
							if (action == CliPtlAction.ON) {
								setHaloVisibility(lightId, View.VISIBLE);
							} else {
								setHaloVisibility(lightId, View.INVISIBLE);
							}
						}
					}
				}
			} else {
				// 无选中物品，此处为取消选中
				setAllHaloVisibility(View.INVISIBLE);
				setAllLightAvailability(false);
			}

			// Redraws the grid so the changed chosen flags are shown.
			areaAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the UI thread, posted there by NoDisturbObserver.
	 */
	private void updateNoDisturb() {
		updateNoDisturbData();
		updataAreaUi();
	}

	private void updateNoDisturbData() {
		// Only areas that have lights get their no-disturb flag refreshed from AreaState.
		for (int i = 0; i < areaItems.size(); i++) {
			AreaItem areaItem = areaItems.get(i);
			if (areaItem.hasLight()) {
				int areaId = areaItem.getId();
				boolean noDisturb = AreaState.getInstance()
						.getSpecAreaNoDisturbState(areaId);
				areaItem.setNoDisturb(noDisturb);
			}
		}
	}

	private void updataAreaUi() {
		areaAdapter.notifyDataSetChanged();
	}

	private void updateLight() {
		// Recomputes every area's lit flag, then the halos of the selected area, then redraws the
		// grid once.
		updateDoAreaHasLightOn();
		// 如果有选中状态，更新特定区域中的所有灯光UI
		if (lastChosenAreaItem != null) {
			updateSpecAreaLightUi(lastChosenAreaItem.getId());
		}
		updataAreaUi();
	}

	private void updateDoAreaHasLightOn() {
		for (int i = 0; i < areaItems.size(); i++) {
			AreaItem areaItem = areaItems.get(i);
			if (areaItem.hasLight()) {
				int areaId = areaItem.getId();
				SparseArray<CliPtlAction> specAreaLightState = LightState
						.getInstance().getSpecAreaLightState(areaId);
				// A null map means no state has been reported for this area, so its lit flag is
				// cleared.
				if (specAreaLightState != null) {
					boolean hasLightOn = Area
							.doAreaHasLightOn(specAreaLightState);
					areaItem.setHasLightOn(hasLightOn);
				} else {
					areaItem.setHasLightOn(false);
					continue;
				}
			}

		}
	}

	/**
	 * Only halos change here; button availability stays as onItemClick set it.
	 */
	private void updateSpecAreaLightUi(int areaId) {
		if(chosenLightItems != null){
			Iterator<LightItem> iter = chosenLightItems.iterator();
			while(iter.hasNext()){
				LightItem lightItem = iter.next();
				int lightId = lightItem.getId();
				if(lightId == 1 || lightId == 2 || lightId == 3 || lightId == 4){
					CliPtlAction action = LightState.getInstance().getSpecLightState(areaId, lightId);
					// The loop stops at the first light with no reported state, so later lights
					// keep their previous halos.
					if(action == null){
						break;
					}
					if(action == CliPtlAction.ON){
						setHaloVisibility(lightId, View.VISIBLE);
					}else{
						setHaloVisibility(lightId, View.INVISIBLE);
					}
				}
			}
		}
	}

	public void onClick(View v) {
		// With no area selected, all-down asks for confirmation before switching off every area;
		// with an area selected, it acts at once on that area only.
		if (v == allDownButton) {
			if (lastChosenAreaItem == null) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
				confirmDialog.setTitle("确定关闭所有区域的所有灯光吗？");
				confirmDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Command.ctlAllLightsOff();
							}
						});
				confirmDialog.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				confirmDialog.show();
			} else {
				// The single-area case sends no confirmation dialog.
				Command.ctlSpecRoomAllLightsOff(lastChosenAreaItem.getId());
			}
		} else {
			if (v == lightHolder.light1 || v == lightHolder.light2
					|| v == lightHolder.light3 || v == lightHolder.light4) {
				// Light buttons are ignored until an area is selected.
				if (lastChosenAreaItem != null) { // 必须选中一个区域 否则不做控制
					int lightId; // 记录当前被点击灯的id
					if (v == lightHolder.light1) {
						lightId = 1;
					} else if (v == lightHolder.light2) {
						lightId = 2;
					} else if (v == lightHolder.light3) {
						lightId = 3;
					} else {
						lightId = 4;
					}
					// 该组中不含该灯
					if (!doLightIdExist(lightId)) {
						ToastHelper.show(this, "该区域不存在#" + lightId + "灯");
						return;
					}
					CliPtlAction lightAction;
					// The command is the inverse of the halo's state; the halo itself only changes
					// once LightState reports back through LightObserver.
					if (getHaloVisibility(lightId) == View.VISIBLE) {
						lightAction = CliPtlAction.OFF;
					} else {
						lightAction = CliPtlAction.ON;
					}

					int areaId = lastChosenAreaItem.getId();
					Command.ctlDevice(CliPtlDevType.LIGHT, lightId, areaId, lightAction);
				}
			}
		}
	}

	private boolean doLightIdExist(int lightId) {
		if (chosenLightItems != null) {
			Iterator<LightItem> iter = chosenLightItems.iterator();
			while (iter.hasNext()) {
				LightItem lightItem = iter.next();
				if (lightItem.getId() == lightId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only swaps the pressed and normal backgrounds; returning false lets the click still reach
	 * onClick.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v == allDownButton) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				allDownView
						.setBackgroundResource(R.drawable.style_button_alldown_pressed);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				allDownView
						.setBackgroundResource(R.drawable.style_button_alldown_normal);
			}
		}
		return false;
	}

	/**
	 * Requests light state and no-disturb state; the replies come back through the observers
	 * registered in onResume.
	 */
	private void sendStateCommand() {
		// 发送此页面各设备的状态命令
		Command.stateDevice(CliPtlDevType.LIGHT);
		Command.stateNoDisturb();
	}

	/**
	 * Requests state again once the base activity reports the message service ready.
	 */
	protected void onMsgServiceReady() {
		super.onMsgServiceReady();
		sendStateCommand();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.light_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh item re-requests state; every item still goes on to the superclass.
		if (item.getItemId() == R.id.refresh) {
			sendStateCommand();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns false, so a long press is not consumed.
		return false;
	}

	private class NoDisturbObserver implements Observer {
		public void update(Observable observable, Object data) {
			// Updates may arrive off the UI thread, so the redraw is posted with runOnUiThread.
			if (observable instanceof AreaState) {
				runOnUiThread(new Runnable() {
					public void run() {
						updateNoDisturb();
					}
				});
			}
		}
	}

	private class LightObserver implements Observer {
		public void update(Observable observable, Object data) {
			// Same pattern as NoDisturbObserver, but it refreshes lit flags and halos through
			// updateLight.
			if (observable instanceof LightState) {
				runOnUiThread(new Runnable() {
					public void run() {
						updateLight();
					}
				});
			}
		}
	}
}
