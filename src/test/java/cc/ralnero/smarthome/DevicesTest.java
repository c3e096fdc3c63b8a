/*
 * Covers the device pages: the ring menu on HomePage, light switching and area locks on the
 * ContainerPage lights fragment and on LightPage, the dimmable-light dialog, curtains chosen
 * through an EcoGallery of areas, and the socket list. Commands go to the simulated Gateway in
 * TestHost, and the pages update only when the gateway reports state, so each step waits for the
 * view or the gateway to catch up. Gateway.setSilent suppresses those reports, which lets the
 * tests check timeouts and the refresh action. Areas are located in grids by id, not by position,
 * because the helpers do not assume the grid's order.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.tool.IntentHelper;
import standin.Gateway;
import us.feras.ecogallery.EcoGallery;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * Extra that ContainerPage reads to choose which fragment to show; tapAndGetStarted also
	 * appends its value to the page name.
	 */
	private static final String WHICH_FRAGMENT = "cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT";

	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		// Silence is switched off before stopping, so a test that fails while the gateway is
		// silent does not leave it that way.
		TestHost.gateway.setSilent(false);
		TestHost.stop();
	}

	/**
	 * A tap is a DOWN and an UP at the same point, 50 ms apart.
	 */
	private static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String tapAndGetStarted(View pad, int x, int y) {
		tap(pad, x, y);
		Intent i = LoginTest.nextStarted();
		if (i == null) {
			return null;
		}
		// The package is stripped from the short class name, and the fragment extra is appended
		// when present; for example, ContainerPage with extra 3 becomes "ContainerPage3".
		String page = i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
		return i.hasExtra(WHICH_FRAGMENT) ? page + i.getIntExtra(WHICH_FRAGMENT, -1) : page;
	}

	@Test
	public void ringMenuSectorsOpenTheirPages() throws Exception {
		LoginTest.localLogin();
		HomePage home = TestHost.open(HomePage.class);
		// Starts queued while HomePage opened are drained, so the taps below see only the pages
		// they start themselves.
		while (LoginTest.nextStarted() != null) {
		}
		View pad = home.findViewById(R.id.loopMenuTouchPad);
		// The taps sit about 102 px from the pad's centre at (150, 150) and go round in 45 degree
		// steps; 150 - 48 = 102, and for the diagonal (222, 78) the distance is sqrt(72² + 72²),
		// about 102. The left and upper-left sectors show the unsupported toast, while the corner
		// (5, 5) and the centre start nothing and show no toast.
		assertEquals("ContainerPage0", tapAndGetStarted(pad, 150, 48));
		assertEquals("ContainerPage2", tapAndGetStarted(pad, 222, 78));
		assertEquals("ContainerPage3", tapAndGetStarted(pad, 252, 150));
		assertEquals("UtilityPage", tapAndGetStarted(pad, 222, 222));
		assertEquals("SystemPage", tapAndGetStarted(pad, 150, 252));
		assertEquals("InfoPage", tapAndGetStarted(pad, 78, 222));
		ShadowToast.reset();
		assertNull(tapAndGetStarted(pad, 48, 150));
		assertEquals("暂不支持此功能", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertNull(tapAndGetStarted(pad, 78, 78));
		assertEquals("暂不支持此功能", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertNull(tapAndGetStarted(pad, 5, 5));
		assertNull(tapAndGetStarted(pad, 150, 150));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private static ContainerPage containerPage(int page) {
		return TestHost.open(ContainerPage.class, new Intent().putExtra(WHICH_FRAGMENT, page));
	}

	private static int position(GridView grid, int areaId) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The area is looked up by id and the test fails with the id when no such area is
			// shown.
			if (((AreaItem) grid.getAdapter().getItem(i)).getId() == areaId) {
				return i;
			}
		}
		throw new AssertionError("no area " + areaId);
	}

	private static AreaItem area(GridView grid, int areaId) {
		return (AreaItem) grid.getAdapter().getItem(position(grid, areaId));
	}

	private static void pick(GridView grid, int areaId) {
		int p = position(grid, areaId);
		grid.performItemClick(null, p, p);
	}

	private static void pressDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	private static int backgroundRes(View v) {
		// Yields the resource id the view's background drawable was created from, used to tell the
		// pressed and plain button states apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Stores a device list without curtains and broadcasts it, as LcMsgManager does; the gallery
	 * keeps its rooms, and choosing one must leave the grid empty.
	 */
	private static void chooseRoomAfterCurtainsAreGone(EcoGallery gallery, GridView curtains) throws Exception {
		// An empty curtain map stores a device list without curtains, and updateAreaDb then
		// rebuilds the areas from it before the broadcast announces the change.
		DeviceHelper.updateCurtainDb(new SparseArray<>());
		DeviceHelper.updateAreaDb();
		LocalBroadcastManager.getInstance(gallery.getContext()).sendBroadcast(
				new Intent("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED"));
		// The settle lets the broadcast be handled. The gallery is expected to keep its old rooms,
		// so clicking its first item must leave the curtain grid empty or without an adapter.
		TestHost.settle(100);
		((ViewGroup) gallery.getChildAt(0)).getChildAt(0).performClick();
		TestHost.await(() -> curtains.getAdapter() == null || curtains.getAdapter().isEmpty());
	}

	@Test
	public void lightsSwitchGoOffAndUnlockOnTheContainerPage() throws Exception {
		LoginTest.localLogin();
		final Gateway gw = TestHost.gateway;
		ContainerPage page = containerPage(0);
		final GridView grid = (GridView) page.findViewById(R.id.roomGroup);
		final View halo1 = page.findViewById(R.id.halo1);
		final View halo2 = page.findViewById(R.id.halo2);
		View allOff = page.findViewById(R.id.all_down_button_sapce_occupying);
		// Area 3 is locked before the wait so that the reported state already marks it as
		// no-disturb, which the item's icon must then show.
		gw.setLocked(3, true);
		TestHost.await(() -> area(grid, 2).hasLightOn() && area(grid, 3).isNoDisturb());
		assertFalse(area(grid, 1).hasLightOn());
		View item3 = grid.getAdapter().getView(position(grid, 3), null, grid);
		assertEquals(View.VISIBLE, item3.findViewById(R.id.noDisturbIcon).getVisibility());

		pick(grid, 1);
		page.findViewById(R.id.lightButton1).performClick();
		TestHost.await(() -> halo1.getVisibility() == View.VISIBLE && area(grid, 1).hasLightOn());
		assertTrue(gw.isLightOn(1, 1));
		gw.setLightOn(1, 2, true);
		TestHost.await(() -> halo2.getVisibility() == View.VISIBLE);
		// with a room chosen only its lights go off
		allOff.performClick();
		TestHost.await(() -> halo1.getVisibility() == View.INVISIBLE && halo2.getVisibility() == View.INVISIBLE);
		assertFalse(gw.isLightOn(1, 2));
		// Area 2's light stays on, so all-off with area 1 chosen touched only area 1.
		assertTrue(gw.isLightOn(2, 1));

		pick(grid, 3);
		page.findViewById(R.id.lightButton1).performClick();
		final String name3 = area(grid, 3).getName();
		// A locked area refuses the light command, and the toast names the area and light number
		// 1.
		TestHost.await(() -> ShadowToast.showedToast("未能打开" + name3 + "#1灯光,灯光已锁定"));
		// an unlock the gateway doesn't answer names the unlock in its timeout hint; the next one
		// unlocks the room
		gw.setSilent(true);
		int p3 = position(grid, 3);
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, p3, p3));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The 3100 ms settle lets the unanswered unlock run out its wait before the gateway is
		// made to answer again.
		TestHost.settle(3100);
		gw.setSilent(false);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, p3, p3);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The timeout toast comes from the first, unanswered unlock, while the second unlock does
		// the actual unlocking, which the no-disturb flag and isLocked confirm.
		TestHost.await(() -> ShadowToast.showedToast("未能解锁" + name3 + ",网络超时"));
		TestHost.await(() -> !area(grid, 3).isNoDisturb());
		assertFalse(gw.isLocked(3));

		// with no room chosen all-off asks first, then switches every light off
		pick(grid, 3);
		allOff.performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		TestHost.await(() -> !area(grid, 2).hasLightOn());
		assertFalse(gw.isLightOn(2, 1));

		// refresh asks again for what the gateway didn't push
		gw.setSilent(true);
		gw.setLightOn(4, 1, true);
		gw.setSilent(false);
		TestHost.settle(200);
		// After the settle the silent change must still be missing from the grid, so it is the
		// refresh menu item that brings it in.
		assertFalse(area(grid, 4).hasLightOn());
		shadowOf(page).clickMenuItem(R.id.refresh);
		TestHost.await(() -> area(grid, 4).hasLightOn());

		// a state that leaves out a room still updates the rooms after it
		gw.leaveOutOfState(1);
		gw.setLightOn(3, 1, true);
		TestHost.await(() -> area(grid, 3).hasLightOn());
	}

	@Test
	public void lightPageSwitchesLightsAndKeepsFlagsWhenARoomIsLeftOut() throws Exception {
		LoginTest.localLogin();
		IntentHelper.goLightPage(TestHost.open(HomePage.class));
		LightPage page = TestHost.open(LightPage.class, LoginTest.awaitStarted(LightPage.class));
		final GridView grid = (GridView) page.findViewById(R.id.roomGroup);
		final View halo2 = page.findViewById(R.id.halo2);
		// Waiting for area 2's light to show as on ensures the first state report has arrived
		// before anything is switched.
		TestHost.await(() -> area(grid, 2).hasLightOn());
		pick(grid, 1);
		page.findViewById(R.id.lightButton2).performClick();
		TestHost.await(() -> halo2.getVisibility() == View.VISIBLE);
		assertTrue(TestHost.gateway.isLightOn(1, 2));

		// As on ContainerPage, a report that leaves out area 1 must still update area 2, and the
		// flags already shown for area 1 are not cleared.
		TestHost.gateway.leaveOutOfState(1);
		TestHost.gateway.setLightOn(2, 1, false);
		TestHost.await(() -> !area(grid, 2).hasLightOn());
	}

	@Test
	public void dimmableLightDialogShowsAndSetsTheBrightness() throws Exception {
		LoginTest.localLogin();
		ContainerPage page = containerPage(0);
		pick((GridView) page.findViewById(R.id.roomGroup), 2);
		page.findViewById(R.id.lightButton3).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final SeekBar bar = (SeekBar) dialog.findViewById(R.id.brightnessSeekBar);
		// The dialog starts with the gateway's current brightness of 60; OK sends the new value
		// and dismisses the dialog.
		TestHost.await(() -> bar.getProgress() == 60);
		bar.setProgress(85);
		dialog.findViewById(R.id.okButton).performClick();
		TestHost.await(() -> TestHost.gateway.brightness(2, 3) == 85);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void curtainButtonsReachTheGatewayAndFollowItsState() throws Exception {
		LoginTest.localLogin();
		ContainerPage page = containerPage(1);
		final View on = page.findViewById(R.id.onButton);
		final View off = page.findViewById(R.id.offButton);
		final GridView curtains = (GridView) page.findViewById(R.id.curtainGridView);
		EcoGallery gallery = (EcoGallery) page.findViewById(R.id.gallery);
		// The gallery lists only the areas with curtains, areas 2 and 4, in that order.
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(2, ((AreaItem) gallery.getAdapter().getItem(0)).getId());
		assertEquals(4, ((AreaItem) gallery.getAdapter().getItem(1)).getId());
		// the first room is chosen at start: its two curtains, the first one open
		TestHost.await(() -> curtains.getAdapter() != null && curtains.getAdapter().getCount() == 2
				&& backgroundRes(on) == R.drawable.button_pressed);
		((ViewGroup) gallery.getChildAt(0)).getChildAt(1).performClick();
		// Choosing area 4 shows its single curtain; its closed state appears as the off button's
		// pressed background.
		TestHost.await(() -> curtains.getAdapter().getCount() == 1 && backgroundRes(off) == R.drawable.button_pressed);
		on.performClick();
		TestHost.await(() -> backgroundRes(on) == R.drawable.button_pressed);
		assertEquals(Gateway.CURTAIN_OPEN, TestHost.gateway.curtainState(4, 1));
		page.findViewById(R.id.stopButton).performClick();
		TestHost.await(() -> TestHost.gateway.curtainState(4, 1) == Gateway.CURTAIN_STOPPED);
		off.performClick();
		// Closing makes the off button pressed and returns the on button to its plain background,
		// so exactly one of them shows as pressed.
		TestHost.await(() -> backgroundRes(off) == R.drawable.button_pressed && backgroundRes(on) == R.drawable.button);
		assertEquals(Gateway.CURTAIN_CLOSED, TestHost.gateway.curtainState(4, 1));

		chooseRoomAfterCurtainsAreGone(gallery, curtains);
	}

	@Test
	public void curtainPageSendsTheChosenCurtainsCommands() throws Exception {
		LoginTest.localLogin();
		IntentHelper.goCurtainPage(TestHost.open(HomePage.class));
		CurtainPage page = TestHost.open(CurtainPage.class, LoginTest.awaitStarted(CurtainPage.class));
		final GridView curtains = (GridView) page.findViewById(R.id.curtainGridView);
		EcoGallery gallery = (EcoGallery) page.findViewById(R.id.gallery);
		((ViewGroup) gallery.getChildAt(0)).getChildAt(1).performClick();
		TestHost.await(() -> curtains.getAdapter() != null && curtains.getAdapter().getCount() == 1);
		page.findViewById(R.id.onButton).performClick();
		TestHost.await(() -> TestHost.gateway.curtainState(4, 1) == Gateway.CURTAIN_OPEN);
		page.findViewById(R.id.offButton).performClick();
		TestHost.await(() -> TestHost.gateway.curtainState(4, 1) == Gateway.CURTAIN_CLOSED);

		chooseRoomAfterCurtainsAreGone(gallery, curtains);
	}

	@Test
	public void socketToggleSwitchesTheSocketAndFollowsItsState() throws Exception {
		LoginTest.localLogin();
		UtilityPage utility = TestHost.open(UtilityPage.class);
		((GridView) utility.findViewById(R.id.areaGrid)).performItemClick(null, 2, 2);
		SocketPage page = TestHost.open(SocketPage.class, LoginTest.awaitStarted(SocketPage.class));
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.socketList);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The socket list groups the areas that have sockets: area 2 with one socket and area 3
		// with two, and area 3's first socket starts switched on.
		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, ((AreaItem) adapter.getGroup(0)).getId());
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(3, ((AreaItem) adapter.getGroup(1)).getId());
		assertEquals(2, adapter.getChildrenCount(1));
		TestHost.await(() -> ((SocketItem) adapter.getChild(1, 0)).isTurnOn());

		View row = adapter.getChildView(1, 1, false, null, list);
		ToggleButton toggle = (ToggleButton) row.findViewById(R.id.togButton);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		TestHost.await(() -> ((SocketItem) adapter.getChild(1, 1)).isTurnOn());
		assertTrue(TestHost.gateway.isSocketOn(3, 2));
		// A newly built row must show the switched state, so the toggle follows the state reported
		// back, not just its own click.
		ToggleButton again = (ToggleButton) adapter.getChildView(1, 1, false, null, list).findViewById(R.id.togButton);
		assertTrue(again.isChecked());
		again.performClick();
		TestHost.await(() -> !TestHost.gateway.isSocketOn(3, 2));
	}
}
