/*
 * Robolectric tests for the device list, the sensor list and SwitchConfigPage, run against the
 * local gateway that TestHost starts. Each test logs in and opens a list. Tapping a row opens
 * either a rename dialog (lights, curtains, sockets) or SwitchConfigPage (presence and landing
 * sensors, protocol converters). The test then edits and saves, and reopens the page to check that
 * the gateway and the local store kept the values. The static helpers are shared across tests.
 * Pages are built through TestHost.open, so only one is resumed at a time, and every wait goes
 * through TestHost.await, which also runs MessageService. The static request holds the intent of
 * the last SwitchConfigPage opened, so a test can later hand a result back to the list page.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;

@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {

	/**
	 * The toast the rename dialog shows for a blank name and for one of six characters; both are
	 * refused the same way.
	 */
	private static final String BAD_NAME_HINT = "设备名称不能超过5个字符";

	/**
	 * Each test gets freshly started servers and settings, so devices a test renames or removes
	 * never leak into the next test.
	 */
	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	/** Logs in, then SystemPage's device-list item opens DeviceListPage. */
	static DeviceListPage openDeviceList() throws Exception {
		// The login comes first, since the list is filled from the gateway the login connects to.
		// Grid position 1 is the device-list item. The click only starts DeviceListPage, so the
		// started intent is taken and the page is built from it.
		LoginTest.localLogin();
		SystemPage system = TestHost.open(SystemPage.class);
		((GridView) system.findViewById(R.id.settingGrid)).performItemClick(null, 1, 1);
		return TestHost.open(DeviceListPage.class, LoginTest.awaitStarted(DeviceListPage.class));
	}

	static void tapChild(ExpandableListView list, int group, int child) {
		// Expanding first gives the child a place among the visible rows;
		// getPackedPositionForChild then turns (group, child) into the flat index that
		// performItemClick expects.
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	static int groupOf(ExpandableListView list, DevCategory category) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// The group objects are compared with ==, so the adapter must hand out the same
			// category instances the test passes in.
			if (adapter.getGroup(g) == category) {
				return g;
			}
		}
		// Throwing fails the test with the category's name, instead of tapping a wrong group.
		throw new AssertionError(category + " is not listed");
	}

	static View row(ExpandableListView list, int group, int child) {
		// A fresh child view is built from the adapter with no view to reuse, so it shows the
		// adapter's current data even when the group is collapsed.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static int icon(View row) {
		// This is the resource id the icon's drawable was created from, read through the shadow,
		// so asserts can compare it with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.deviceIcon)).getDrawable()).getCreatedFromResId();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the latest input dialog and presses its positive button. */
	static void enter(String text) {
		// Idling first lets a dialog posted by the last click be shown, so getLatestDialog returns
		// it and not an older one. When the page refuses the text, the dialog stays open and the
		// next enter types into it again.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * openConfig sets this and each later openConfig overwrites it, so a test that needs an
	 * earlier request copies it first.
	 */
	static Intent request;

	/** Taps the first switch of the group; the op 5A reply opens SwitchConfigPage. */
	static SwitchConfigPage openConfig(ExpandableListView list, DevCategory category) throws Exception {
		// Row 0 of the category's group is always the one opened.
		tapChild(list, groupOf(list, category), 0);
		request = LoginTest.awaitStarted(SwitchConfigPage.class);
		return TestHost.open(SwitchConfigPage.class, request);
	}

	/** Picks an area in AreaSelectionPage, started by the page for the action, and hands it back. */
	static void pickArea(Activity page, String action, int areaId) throws Exception {
		Intent areaRequest = LoginTest.awaitStarted(AreaSelectionPage.class);
		// Checking the action proves the page asked for the right kind of area: one for the
		// switch, or one for a port.
		assertEquals(action, areaRequest.getAction());
		AreaSelectionPage areas = TestHost.open(AreaSelectionPage.class, areaRequest);
		GridView grid = (GridView) areas.findViewById(R.id.areaGrid);
		for (int i = 0; i < grid.getCount(); i++) {
			// Every cell whose area id matches is clicked. An id that matches no cell leaves no
			// result to hand back.
			if (((AreaItem) grid.getItemAtPosition(i)).getId() == areaId) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		Intent result = shadowOf(areas).getResultIntent();
		// the result crosses to the caller as a parcel
		Parcel.obtain().writeBundle(result.getExtras());
		// The original request intent is passed back so the shadow can match it to the requestCode
		// the page used.
		shadowOf(page).receiveResult(areaRequest, shadowOf(areas).getResultCode(), result);
	}

	static void save(SwitchConfigPage page) {
		// This clicks the menu's save item, the way a user would.
		shadowOf(page).clickMenuItem(R.id.save);
	}

	@Test
	public void refreshListsEachCategoryAndASilentGatewayLeadsToTheRetryDialog() throws Exception {
		DeviceListPage page = openDeviceList();
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<Object> groups = new ArrayList<Object>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			groups.add(adapter.getGroup(g));
		}
		// The group order is fixed; later steps rely on it, for example group 6 being the protocol
		// converters.
		assertEquals(Arrays.asList(DevCategory.LIGHT, DevCategory.DIMMABLE_LIGHT, DevCategory.CURTAIN, DevCategory.SOCKET,
				DevCategory.EXISTENCE, DevCategory.LANDING, DevCategory.PROTOCOL_CONVERTER), groups);
		assertEquals(6, adapter.getChildrenCount(0));
		View light = row(list, 0, 0);
		assertEquals(R.drawable.device_ic_light, icon(light));
		assertEquals("所在区域:" + Area.queryAreaName(1), text(light, R.id.area));
		View sensor = row(list, 4, 0);
		assertEquals(R.drawable.device_ic_ex_sensor, icon(sensor));
		assertEquals("存在传感器-17", text(sensor, R.id.deviceTitle));
		assertEquals("所在区域:" + Area.queryAreaName(2), text(sensor, R.id.area));
		assertEquals(R.drawable.device_ic_ld_sensor, icon(row(list, 5, 0)));
		assertEquals(R.drawable.device_ic_ptl_converter, icon(row(list, 6, 0)));

		// With the gateway silent, the refresh gets no reply and the page has to wait out its
		// timeout.
		TestHost.gateway.setSilent(true);
		shadowOf(page).clickMenuItem(R.id.refresh);
		// The timeout runs on a background thread, so this polls. The title check skips any other
		// dialog that might be the latest one.
		TestHost.await(() -> dialog() != null && dialog().isShowing() && "消息超时".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		AlertDialog retry = dialog();
		// a second converter, so the retried list holds two
		TestHost.gateway.addProtocolConverter(0x32, 4, 5, 6, 7, 3);
		TestHost.gateway.setSilent(false);
		// The positive button retries the request, and its reply now includes the converter added
		// while the gateway was silent.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.await(() -> list.getExpandableListAdapter().getChildrenCount(6) == 2);
		View second = row(list, 6, 1);
		assertEquals(R.drawable.device_ic_ptl_converter, icon(second));
		// 0x32 is 50, the number that the row title ends with.
		assertEquals("协议转换器-50", text(second, R.id.deviceTitle));
		assertEquals("所在区域:" + Area.queryAreaName(4), text(second, R.id.area));

		// a refresh that finds no device left takes the rows off the list
		TestHost.gateway.removeAllDevices();
		shadowOf(page).clickMenuItem(R.id.refresh);
		// An empty device list removes the adapter itself (it becomes null) rather than leaving
		// one with no rows.
		TestHost.await(() -> list.getExpandableListAdapter() == null);
	}

	@Test
	public void lightsCurtainsAndSocketsAreRenamedAndBadNamesRefused() throws Exception {
		DeviceListPage page = openDeviceList();
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		// Group 0, child 0 is a light, and tapping it opens the rename dialog at once.
		tapChild(list, 0, 0);
		AlertDialog d = dialog();
		for (String bad : new String[] { "  ", "六个字的名字" }) {
			enter(bad);
			assertEquals(BAD_NAME_HINT, ShadowToast.getTextOfLatestToast());
			// A refused name keeps the same dialog showing.
			assertTrue(d.isShowing());
		}
		String[] names = { "吊灯", "纱帘", "台灯插座" };
		DevCategory[] categories = { DevCategory.LIGHT, DevCategory.CURTAIN, DevCategory.SOCKET };
		for (int i = 0; i < names.length; i++) {
			int g = groupOf(list, categories[i]);
			// For the first name (i == 0), the dialog from the earlier tap is still open.
			if (i > 0) {
				tapChild(list, g, 0);
			}
			enter(names[i]);
			// An accepted name closes the dialog and retitles the row in place.
			assertFalse(dialog().isShowing());
			assertEquals(names[i], text(row(list, g, 0), R.id.deviceTitle));
		}
		// stored: a new page reads them back
		ExpandableListView again = (ExpandableListView) TestHost.open(DeviceListPage.class).findViewById(R.id.deviceList);
		for (int i = 0; i < names.length; i++) {
			// groupOf is looked up again on the new list, because its groups come from a separate
			// adapter.
			assertEquals(names[i], text(row(again, groupOf(again, categories[i]), 0), R.id.deviceTitle));
		}
	}

	@Test
	public void aSensorsSettingsAreSavedOnTheGatewayAndItsNameAndAreaKept() throws Exception {
		DeviceListPage page = openDeviceList();
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		final SwitchConfigPage config = openConfig(list, DevCategory.EXISTENCE);
		// The list's request is kept now, since openConfig further down replaces the static
		// request.
		Intent listRequest = request;
		// The title ends in 17, which is 0x11: the same sensor that queryActiveExistenceItem(0x11)
		// reads back later.
		assertEquals("存在传感器-17", text(config, R.id.nameEditText));
		assertEquals(Area.queryAreaName(2), text(config, R.id.areaTextView));
		assertEquals("30秒", text(config, R.id.delayTextView));
		LinearLayout thresholds = (LinearLayout) config.findViewById(R.id.thresholdListView);
		View first = thresholds.getChildAt(0);
		View second = thresholds.getChildAt(1);
		assertEquals("100", text(first, R.id.thresholdValue));
		assertEquals("端口1", text(first, R.id.portTextView));
		assertEquals("已配置", text(first, R.id.introSceneTextView));
		assertEquals("请点击配置", text(first, R.id.outroSceneTextView));
		assertEquals("300", text(second, R.id.thresholdValue));
		assertEquals("无", text(second, R.id.portTextView));

		((EditText) config.findViewById(R.id.nameEditText)).setText("门厅感应");
		config.findViewById(R.id.areaRow).performClick();
		pickArea(config, AreaSelectionPage.ACTION_SWITCH, 4);
		assertEquals(Area.queryAreaName(4), text(config, R.id.areaTextView));
		config.findViewById(R.id.delayRow).performClick();
		enter("45");
		first.findViewById(R.id.thresholdValueRow).performClick();
		// 70000 is outside 0..65535, so it is refused with a toast and the dialog stays open; 200
		// goes into the same dialog next.
		enter("70000");
		assertEquals("请输入0到65535之间的数字", ShadowToast.getTextOfLatestToast());
		enter("200");
		second.findViewById(R.id.portRow).performClick();
		// List item 1 is the second port, so "端口2" is shown once the positive button is pressed.
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handler update the row before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("端口2", text(second, R.id.portTextView));
		save(config);
		TestHost.await(config::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The save is checked in two places: the local store keeps the name and room, and the
		// gateway keeps the area.
		SwitchItem kept = DeviceHelper.queryActiveExistenceItem(0x11);
		assertEquals("门厅感应", kept.getName());
		assertEquals(4, kept.getRoomId());
		assertEquals(4, TestHost.gateway.switchArea(0x11));

		// the list refreshes, and the next op 5A returns what was saved
		final ExpandableListAdapter before = list.getExpandableListAdapter();
		// An OK result makes the list page refresh. The wait is for a different adapter instance,
		// not for a row count.
		shadowOf(page).receiveResult(listRequest, Activity.RESULT_OK, null);
		TestHost.await(() -> list.getExpandableListAdapter() != before);
		View sensor = row(list, groupOf(list, DevCategory.EXISTENCE), 0);
		assertEquals("门厅感应", text(sensor, R.id.deviceTitle));
		assertEquals("所在区域:" + Area.queryAreaName(4), text(sensor, R.id.area));
		SwitchConfigPage again = openConfig(list, DevCategory.EXISTENCE);
		assertEquals("门厅感应", text(again, R.id.nameEditText));
		assertEquals("45秒", text(again, R.id.delayTextView));
		thresholds = (LinearLayout) again.findViewById(R.id.thresholdListView);
		assertEquals("200", text(thresholds.getChildAt(0), R.id.thresholdValue));
		// Only the second threshold's port was changed, so the first one still reads port 1.
		assertEquals("端口1", text(thresholds.getChildAt(0), R.id.portTextView));
		assertEquals("端口2", text(thresholds.getChildAt(1), R.id.portTextView));
		assertEquals("已配置", text(thresholds.getChildAt(0), R.id.introSceneTextView));
	}

	@Test
	public void aSensorThresholdsSceneSetUpIsKeptAndShowsAsConfigured() throws Exception {
		LoginTest.localLogin();
		// Here the presence sensor is reached from SensorListPage instead of from the device list.
		ExpandableListView sensors = (ExpandableListView) TestHost.open(SensorListPage.class).findViewById(R.id.deviceList);
		SwitchConfigPage config = openConfig(sensors, DevCategory.EXISTENCE);
		View first = ((LinearLayout) config.findViewById(R.id.thresholdListView)).getChildAt(0);
		assertEquals("请点击配置", text(first, R.id.outroSceneTextView));
		first.findViewById(R.id.outroSceneRow).performClick();
		Intent sceneRequest = LoginTest.awaitStarted(LocalSceneConfigPage.class);
		final LocalSceneConfigPage scene = TestHost.open(LocalSceneConfigPage.class, sceneRequest);
		shadowOf(scene).clickMenuItem(R.id.addDevice);
		Intent pick = LoginTest.awaitStarted(DeviceSelectionPage.class);
		// selectDevices builds the result DeviceSelectionPage would return for the given category
		// and numbers.
		shadowOf(scene).receiveResult(pick, Activity.RESULT_OK,
				ScenesTest.selectDevices(pick, new Object[] { DevCategory.LIGHT, 1, 1 }));
		// a light added to a scene is switched on
		shadowOf(scene).clickMenuItem(R.id.save);
		TestHost.await(scene::isFinishing);
		assertEquals("设置场景成功", ShadowToast.getTextOfLatestToast());
		// The scene page's result is handed back to the config page before the save, so the outro
		// scene counts as configured.
		shadowOf(config).receiveResult(sceneRequest, shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());
		assertEquals("已配置", text(first, R.id.outroSceneTextView));
		save(config);
		TestHost.await(config::isFinishing);

		// the saved options (op 9C) keep it, and the scene reads back with its device (op 44)
		ExpandableListView list = (ExpandableListView) TestHost.open(DeviceListPage.class).findViewById(R.id.deviceList);
		// The page is reopened from a new device list, so the values come back from the gateway
		// and not from the page that saved them.
		first = ((LinearLayout) openConfig(list, DevCategory.EXISTENCE).findViewById(R.id.thresholdListView)).getChildAt(0);
		assertEquals("已配置", text(first, R.id.introSceneTextView));
		assertEquals("已配置", text(first, R.id.outroSceneTextView));
		first.findViewById(R.id.outroSceneRow).performClick();
		LocalSceneConfigPage again = TestHost.open(LocalSceneConfigPage.class, LoginTest.awaitStarted(LocalSceneConfigPage.class));
		ExpandableListAdapter shown = ((ExpandableListView) again.findViewById(R.id.deviceList)).getExpandableListAdapter();
		int[] light = ScenesTest.find(shown, DevCategory.LIGHT, 1, 1);
		assertEquals(CliPtlActionBit.ON, ((DeviceItem) shown.getChild(light[0], light[1])).getAction());
	}

	@Test
	public void sensorListPageOpensALandingSwitchWhosePortsNeedAnAreaAndADevice() throws Exception {
		LoginTest.localLogin();
		SensorListPage sensors = TestHost.open(SensorListPage.class);
		final ExpandableListView list = (ExpandableListView) sensors.findViewById(R.id.deviceList);
		final SwitchConfigPage config = openConfig(list, DevCategory.LANDING);
		LinearLayout ports = (LinearLayout) config.findViewById(R.id.portListView);
		View port2 = ports.getChildAt(1);
		assertEquals(Area.queryAreaName(1), text(ports.getChildAt(0), R.id.portAreaTextView));
		assertEquals("1", text(ports.getChildAt(0), R.id.deviceNumTextView));
		// A port that is switched off hides its area row.
		assertEquals(View.GONE, port2.findViewById(R.id.portAreaRow).getVisibility());

		// a gateway that doesn't answer: the page says so and stays
		TestHost.gateway.setSilent(true);
		save(config);
		// On a timeout the save only shows a toast; the page does not finish.
		TestHost.await(() -> "开关配置失败，网络超时".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(config.isFinishing());
		TestHost.gateway.setSilent(false);

		// Once port 2 is switched on, saving checks the port's area first and then its device
		// number, one toast for each.
		port2.findViewById(R.id.enablePortCheckbox).performClick();
		save(config);
		assertEquals("请为端口2选择区域", ShadowToast.getTextOfLatestToast());
		port2.findViewById(R.id.portAreaRow).performClick();
		pickArea(config, AreaSelectionPage.ACTION_PORT, 3);
		assertEquals(Area.queryAreaName(3), text(port2, R.id.portAreaTextView));
		save(config);
		assertEquals("请为端口2选择设备编号", ShadowToast.getTextOfLatestToast());
		port2.findViewById(R.id.deviceNumRow).performClick();
		// List item 1 gives device number 2, which the reopened page shows.
		shadowOf(dialog()).clickOnItem(1);
		port2.findViewById(R.id.portNameRow).performClick();
		enter("夜灯");
		assertEquals("夜灯", text(port2, R.id.portNameTextView));
		save(config);
		TestHost.await(config::isFinishing);

		ports = (LinearLayout) openConfig(list, DevCategory.LANDING).findViewById(R.id.portListView);
		assertEquals(Area.queryAreaName(3), text(ports.getChildAt(1), R.id.portAreaTextView));
		assertEquals("2", text(ports.getChildAt(1), R.id.deviceNumTextView));

		// the update after a save finds no switch left: the list no longer shows them
		TestHost.gateway.removeAllDevices();
		// request is the intent from the second openConfig in this test; an OK result makes the
		// sensor list reload from the now-empty gateway.
		shadowOf(sensors).receiveResult(request, Activity.RESULT_OK, null);
		TestHost.await(() -> list.getExpandableListAdapter() == null);
	}

	@Test
	public void aConvertersSettingsAreSaved() throws Exception {
		DeviceListPage page = openDeviceList();
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.deviceList);
		final SwitchConfigPage config = openConfig(list, DevCategory.PROTOCOL_CONVERTER);
		View converter = ((LinearLayout) config.findViewById(R.id.converterListView)).getChildAt(0);
		assertEquals("1", text(converter, R.id.typeTextView));
		assertEquals("2", text(converter, R.id.brandTextView));
		assertEquals("3", text(converter, R.id.modelTextView));
		assertEquals("9600", text(converter, R.id.baudRateTextView));
		// The model is typed in a dialog, while the baud rate is picked from a list.
		converter.findViewById(R.id.modelRow).performClick();
		enter("258");
		converter.findViewById(R.id.baudRateRow).performClick();
		// List item 7 is 115200, as the next assert shows.
		shadowOf(dialog()).clickOnItem(7);
		assertEquals("115200", text(converter, R.id.baudRateTextView));
		save(config);
		TestHost.await(config::isFinishing);

		// The page is reopened to read the converter's values back from the gateway.
		converter = ((LinearLayout) openConfig(list, DevCategory.PROTOCOL_CONVERTER)
				.findViewById(R.id.converterListView)).getChildAt(0);
		assertEquals("258", text(converter, R.id.modelTextView));
		assertEquals("115200", text(converter, R.id.baudRateTextView));
	}
}
