/*
 * Covers scenes on top of a local login: running and managing them from ContainerPage's scene
 * grid, building them on SceneConfigPage from devices ticked on DeviceSelectionPage, and setting a
 * wall switch's scene on the gateway. A page that another page would start is opened by hand with
 * the intent awaited from the start queue, and its result is passed back to the first page with
 * receiveResult. State is also set up directly through Scene.createScene and checked afterwards
 * through Scene queries and the gateway's device state.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.Scene;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;
import standin.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

	/**
	 * Extra key under which SceneConfigPage receives its Mode, CREATE or MODIFY.
	 */
	private static final String MODE = "cc.ralnero.smarthome.EXTRA_SCENE_CONFIG_MODE";

	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	/**
	 * Returns the item it was given so that a device and its action fit inline in Arrays.asList.
	 */
	private static DeviceItem withAction(DeviceItem item, CliPtlActionBit action) {
		item.setAction(action);
		return item;
	}

	/** Group and child of a device in an expandable device list, as {group, child}. */
	static int[] find(ExpandableListAdapter a, DevCategory category, int areaId, int devId) {
		// The category check sits in the inner loop's condition, so groups of other categories are
		// skipped without reading their children. Callers index the result directly, so the device
		// must be listed, or they fail on null.
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; category == a.getGroup(g) && c < a.getChildrenCount(g); c++) {
				DeviceItem d = (DeviceItem) a.getChild(g, c);
				if (d.getAreaId() == areaId && d.getId() == devId) {
					return new int[] { g, c };
				}
			}
		}
		return null;
	}

	/** The row the list shows for a device. */
	static View row(ExpandableListView list, DevCategory category, int areaId, int devId) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		int[] at = find(a, category, areaId, devId);
		// A null convertView makes the adapter inflate a new row for that child instead of reusing
		// the one on screen.
		return a.getChildView(at[0], at[1], false, null, list);
	}

	/** Ticks devices on DeviceSelectionPage ({category, area, device} each), saves, returns its result. */
	static Intent selectDevices(Intent request, Object[]... devices) throws Exception {
		DeviceSelectionPage page = TestHost.open(DeviceSelectionPage.class, request);
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		for (Object[] d : devices) {
			int[] at = find(list.getExpandableListAdapter(), (DevCategory) d[0], (Integer) d[1], (Integer) d[2]);
			// The group is expanded first so that the child has a flat position; for example, with
			// group 0 collapsed, child 0 of group 1 sits at flat position 2, after the two group
			// headers.
			list.expandGroup(at[0]);
			int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
			list.performItemClick(row(list, (DevCategory) d[0], (Integer) d[1], (Integer) d[2]), flat, at[1]);
		}
		shadowOf(page).clickMenuItem(R.id.save);
		TestHost.back();
		return shadowOf(page).getResultIntent();
	}

	private static Drawable icon(GridView grid, int position) {
		// Inflates a fresh cell for the position and reads the drawable of its itemIcon.
		return ((ImageView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.itemIcon)).getDrawable();
	}

	/**
	 * Used only for saves that must be refused: it checks the given toast and that the page stays
	 * open.
	 */
	private static void save(Activity page, String name, String toast) {
		((EditText) page.findViewById(R.id.nameEditText)).setText(name);
		shadowOf(page).clickMenuItem(R.id.save);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
	}

	private static DeviceItem stored(int sceneId, DevCategory category, int index) {
		// Reads back the device at that index within one category of a saved scene.
		return Scene.getSceneItem(sceneId).getDeviceList().get(category).get(index);
	}

	@Test
	public void scenePageRunsASceneAndOffersAddEditAndDelete() throws Exception {
		LoginTest.localLogin();
		TestHost.back();
		HashMap<DevCategory, List<DeviceItem>> devices = new HashMap<DevCategory, List<DeviceItem>>();
		// Item constructors take the device id first and the area second, as the 30-area loop
		// below shows, while the gateway queries take the area first: LightItem(2, 1) is checked
		// as isLightOn(1, 2).
		devices.put(DevCategory.LIGHT, Arrays.asList(withAction(new LightItem(2, 1), CliPtlActionBit.ON)));
		devices.put(DevCategory.CURTAIN, Arrays.asList(withAction(new CurtainItem(2, 2), CliPtlActionBit.ON)));
		devices.put(DevCategory.SOCKET, Arrays.asList(withAction(new SocketItem(1, 3), CliPtlActionBit.OFF)));
		DimmableLightItem dimmable = new DimmableLightItem(3, 2);
		dimmable.setBrightness(20);
		devices.put(DevCategory.DIMMABLE_LIGHT, Arrays.<DeviceItem>asList(dimmable));
		Scene.createScene(1, "回家", devices, 12);

		final ContainerPage page = TestHost.open(ContainerPage.class,
				new Intent().putExtra("cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT", ContainerPage.FRAGMENT_SCENE));
		// The scene fragment attaches asynchronously, so the grid is awaited before it is used.
		TestHost.await(() -> page.findViewById(R.id.sceneGrid) != null);
		final GridView grid = (GridView) page.findViewById(R.id.sceneGrid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		// Running the scene sends it to the gateway; after the toast, each device's state on the
		// gateway must match its stored action or brightness.
		TestHost.await(() -> "控制场景[回家]成功".equals(ShadowToast.getTextOfLatestToast()));
		Gateway gw = TestHost.gateway;
		assertTrue(gw.isLightOn(1, 2));
		assertEquals(Gateway.CURTAIN_OPEN, gw.curtainState(2, 2));
		assertFalse(gw.isSocketOn(3, 1));
		assertEquals(20, gw.brightness(2, 3));

		shadowOf(page).clickMenuItem(R.id.add);
		Intent create = LoginTest.awaitStarted(SceneConfigPage.class);
		assertEquals(SceneConfigPage.Mode.CREATE, create.getSerializableExtra(MODE));

		// A long press opens a list dialog: item 0 starts SceneConfigPage in MODIFY with the scene
		// id, and item 1, used further down, deletes the scene.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent modify = LoginTest.awaitStarted(SceneConfigPage.class);
		assertEquals(SceneConfigPage.Mode.MODIFY, modify.getSerializableExtra(MODE));
		assertEquals(1, modify.getIntExtra("BUNDLE_KEY_SCENE_ID", -1));

		// a scene saved meanwhile, with a picture of its own, shows once the config page answers RESULT_OK
		Scene.createScene(2, "离家", devices, Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
		shadowOf(page).receiveResult(modify, Activity.RESULT_OK, null);
		assertEquals(2, grid.getAdapter().getCount());
		// Scene 1 shows a resource drawable, while scene 2 shows its own 5 by 5 bitmap, recognized
		// by its width.
		assertEquals(R.drawable.scene_default_ic_1, shadowOf(icon(grid, 0)).getCreatedFromResId());
		assertEquals(5, ((BitmapDrawable) icon(grid, 1)).getBitmap().getWidth());

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Deleting position 0 removes scene 1, so the remaining scene moves to the front of the
		// order.
		assertEquals(1, grid.getAdapter().getCount());
		assertNull(Scene.getSceneItem(1));
		assertEquals("离家", Scene.getSceneItemsByOrder().get(0).getName());
	}

	@Test
	public void sceneConfigPageCreatesAndModifiesAScene() throws Exception {
		LoginTest.localLogin();
		HashMap<DevCategory, List<DeviceItem>> devices = new HashMap<DevCategory, List<DeviceItem>>();
		devices.put(DevCategory.LIGHT, Arrays.<DeviceItem>asList(new LightItem(1, 1)));
		Scene.createScene(1, "回家", devices, 12);
		SceneConfigPage page = TestHost.open(SceneConfigPage.class,
				new Intent().putExtra(MODE, SceneConfigPage.Mode.CREATE));
		// A name of only a space counts as empty, and the name of the existing scene 1 counts as a
		// duplicate.
		save(page, " ", "场景名称不能为空");
		save(page, "回家", "已存在相同名称的场景");

		shadowOf(page).clickMenuItem(R.id.addDevice);
		Intent pick = LoginTest.awaitStarted(DeviceSelectionPage.class);
		Intent picked = selectDevices(pick, new Object[] { DevCategory.LIGHT, 1, 2 },
				new Object[] { DevCategory.DIMMABLE_LIGHT, 2, 3 }, new Object[] { DevCategory.CURTAIN, 2, 1 },
				new Object[] { DevCategory.SOCKET, 3, 2 });
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, picked);
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		// One group per category, so four categories give four groups; removing the curtain, the
		// only device in its group, leaves three.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		// The toggle changes this light's action, which is stored as OFF when the scene is saved.
		row(list, DevCategory.LIGHT, 1, 2).findViewById(R.id.togButton).performClick();
		View dimmableRow = row(list, DevCategory.DIMMABLE_LIGHT, 2, 3);
		dimmableRow.findViewById(R.id.brightnessMaxButton).performClick();
		dimmableRow.findViewById(R.id.fadingInCheckBox).performClick();
		row(list, DevCategory.CURTAIN, 2, 1).findViewById(R.id.removeButton).performClick();
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());

		page.findViewById(R.id.iconFrame).performClick();
		// Item 0 of the icon dialog opens the internal image grid, and the picked position 14 is
		// stored as the scene's image index.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent images = LoginTest.awaitStarted(InternalImageSelectionPage.class);
		InternalImageSelectionPage imagePage = TestHost.open(InternalImageSelectionPage.class, images);
		((GridView) imagePage.findViewById(R.id.imageGrid)).performItemClick(null, 14, 14);
		TestHost.back();
		shadowOf(page).receiveResult(images, Activity.RESULT_OK, shadowOf(imagePage).getResultIntent());

		((EditText) page.findViewById(R.id.nameEditText)).setText("离家");
		shadowOf(page).clickMenuItem(R.id.save);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// The new scene gets id 2, the one after scene 1.
		assertEquals(2, Scene.querySceneIdByName("离家"));
		assertEquals(14, Scene.getSceneItem(2).getInternalImageindex());
		assertEquals(CliPtlActionBit.OFF, stored(2, DevCategory.LIGHT, 0).getAction());
		DimmableLightItem dimmable = (DimmableLightItem) stored(2, DevCategory.DIMMABLE_LIGHT, 0);
		assertEquals(100, dimmable.getBrightness());
		assertTrue(dimmable.isFadingIn());
		assertEquals(3, stored(2, DevCategory.SOCKET, 0).getAreaId());
		// A category whose devices were all removed is absent from the stored map rather than an
		// empty list.
		assertNull(Scene.getSceneItem(2).getDeviceList().get(DevCategory.CURTAIN));

		SceneConfigPage edit = TestHost.open(SceneConfigPage.class,
				new Intent().putExtra(MODE, SceneConfigPage.Mode.MODIFY).putExtra("BUNDLE_KEY_SCENE_ID", 2));
		assertEquals("离家", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
		list = (ExpandableListView) edit.findViewById(R.id.deviceList);
		row(list, DevCategory.SOCKET, 3, 2).findViewById(R.id.removeButton).performClick();
		((EditText) edit.findViewById(R.id.nameEditText)).setText("出门");
		shadowOf(edit).clickMenuItem(R.id.save);
		assertTrue(edit.isFinishing());
		assertEquals("出门", Scene.querySceneName(2));
		assertNull(Scene.getSceneItem(2).getDeviceList().get(DevCategory.SOCKET));
		// Modifying the name and the socket leaves the dimmable light's brightness from the first
		// save as it was.
		assertEquals(100, ((DimmableLightItem) stored(2, DevCategory.DIMMABLE_LIGHT, 0)).getBrightness());

		// a light in each of 30 areas does not fit in one scene frame
		SceneConfigPage full = TestHost.open(SceneConfigPage.class,
				new Intent().putExtra(MODE, SceneConfigPage.Mode.CREATE));
		shadowOf(full).clickMenuItem(R.id.addDevice);
		pick = LoginTest.awaitStarted(DeviceSelectionPage.class);
		HashMap<DevCategory, List<DeviceItem>> many = new HashMap<DevCategory, List<DeviceItem>>();
		many.put(DevCategory.LIGHT, new ArrayList<DeviceItem>());
		for (int area = 1; area <= 30; area++) {
			many.get(DevCategory.LIGHT).add(new LightItem(1, area));
		}
		// The list is passed straight to receiveResult instead of ticking 30 rows on
		// DeviceSelectionPage.
		shadowOf(full).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(DeviceSelectionPage.BUNDLE_KEY_DEV_LIST, many));
		save(full, "满", "保存场景失败，选择设备过多");
		// -1 means that no scene with this name was stored.
		assertEquals(-1, Scene.querySceneIdByName("满"));
	}

	@Test
	public void wallSwitchSceneIsQueriedConfiguredAndQueriedAgain() throws Exception {
		LoginTest.localLogin();
		TestHost.back();
		SystemPage system = TestHost.open(SystemPage.class);
		((GridView) system.findViewById(R.id.settingGrid)).performItemClick(null, 6, 6);
		final LocalSceneSelectionPage selection = TestHost.open(LocalSceneSelectionPage.class,
				LoginTest.awaitStarted(LocalSceneSelectionPage.class));
		// The spinners are filled only once the gateway's switch and scene lists arrive.
		TestHost.await(() -> ((Spinner) selection.findViewById(R.id.switchIdSpinner)).getSelectedItem() != null
				&& ((Spinner) selection.findViewById(R.id.sceneIdSpinner)).getSelectedItem() != null);
		// a refresh that drops the type chosen last in the list keeps one that is listed
		final Spinner types = (Spinner) selection.findViewById(R.id.switchTypeSpinner);
		final Spinner ids = (Spinner) selection.findViewById(R.id.switchIdSpinner);
		// Index 4 is the last of five types; once the COMBO_2 switches are removed the refresh
		// lists four, and the selection moves to a type still listed.
		types.setSelection(4);
		TestHost.gateway.removeWallSwitches(Gateway.COMBO_2);
		shadowOf(selection).clickMenuItem(R.id.refresh);
		TestHost.await(() -> types.getCount() == 4);
		assertEquals("灯光场景", types.getSelectedItem().toString());
		types.setSelection(0);
		// Changing the type reloads the id spinner, which lists four switches for type 0.
		TestHost.await(() -> ids.getCount() == 4);
		shadowOf(selection).clickMenuItem(R.id.query);
		LocalSceneConfigPage page = TestHost.open(LocalSceneConfigPage.class,
				LoginTest.awaitStarted(LocalSceneConfigPage.class));
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		// This switch has no scene on the gateway yet, so the device list starts empty.
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());

		shadowOf(page).clickMenuItem(R.id.addDevice);
		Intent pick = LoginTest.awaitStarted(DeviceSelectionPage.class);
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, selectDevices(pick,
				new Object[] { DevCategory.LIGHT, 1, 2 }, new Object[] { DevCategory.DIMMABLE_LIGHT, 2, 3 }));
		row(list, DevCategory.LIGHT, 1, 2).findViewById(R.id.togButton).performClick();
		row(list, DevCategory.DIMMABLE_LIGHT, 2, 3).findViewById(R.id.brightnessMaxButton).performClick();
		shadowOf(page).clickMenuItem(R.id.save);
		// Saving finishes the page only after the gateway has replied, hence the wait.
		TestHost.await(() -> page.isFinishing());
		TestHost.back();
		// A non-null scene for that switch on the gateway shows that the save reached it.
		assertNotNull(TestHost.gateway.switchScene(Gateway.LIGHT, 1, 1));

		// Querying again reads the scene back from the gateway, so the OFF action and brightness
		// 100 must come back as saved.
		shadowOf(selection).clickMenuItem(R.id.query);
		LocalSceneConfigPage again = TestHost.open(LocalSceneConfigPage.class,
				LoginTest.awaitStarted(LocalSceneConfigPage.class));
		ExpandableListAdapter shown = ((ExpandableListView) again.findViewById(R.id.deviceList))
				.getExpandableListAdapter();
		assertEquals(2, shown.getGroupCount());
		int[] light = find(shown, DevCategory.LIGHT, 1, 2);
		assertEquals(CliPtlActionBit.OFF, ((DeviceItem) shown.getChild(light[0], light[1])).getAction());
		int[] dimmable = find(shown, DevCategory.DIMMABLE_LIGHT, 2, 3);
		assertEquals(100, ((DimmableLightItem) shown.getChild(dimmable[0], dimmable[1])).getBrightness());
	}
}
