/*
 * Exercises the area screens: the area grid and its reload on a device-list broadcast, the
 * per-area detail list whose controls drive the simulated Gateway, and AreaConfigPage's renaming
 * and icon sources. Activities that start others for a result are connected by hand. The test
 * takes the IntentForResult the starter asked for, builds the target from its intent, and passes
 * the target's result code and intent back through receiveResult. Grid cells and list rows are
 * rebuilt from their adapters on every read, so each assertion sees current data rather than a
 * laid-out view that may be stale.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cc.ralnero.smarthome.db.AreaDb;
import cc.ralnero.smarthome.tool.IntentHelper;
import standin.Gateway;

/**
 * Native graphics mode gives real bitmap decoding, compression and pixel access, which sameAs,
 * getPixel and the PNG round trip below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AreasTest {

	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	private static View cell(GridView grid, int position) {
		// Each call asks the adapter for a new view, so it reflects the adapter's current data
		// even if the grid has not laid itself out again.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String name(GridView grid, int position) {
		return ((TextView) cell(grid, position).findViewById(R.id.itemTitle)).getText().toString();
	}

	private static Bitmap icon(GridView grid, int position) {
		ImageView icon = (ImageView) cell(grid, position).findViewById(R.id.itemIcon);
		// This assumes the adapter sets the icon as a BitmapDrawable; any other drawable makes the
		// cast fail the test.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	/** The shown view (an action bar item, for one) with this text, or null. */
	private static View shownText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shownText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View menuItem(Activity page, String title) {
		return shownText(page.getWindow().getDecorView(), title);
	}

	/** Long-presses the area and opens AreaConfigPage as the area page asked for it. */
	private static ShadowActivity.IntentForResult longPress(AreaPage areas, int position) {
		GridView grid = (GridView) areas.findViewById(R.id.areaGrid);
		// The long-click listener is called directly, and the test asserts that it reports the
		// press as consumed.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, position));
		// Taking the started request pops it from the shadow, and the request's intent is kept
		// because receiveResult needs it to route the answer.
		return shadowOf(areas).getNextStartedActivityForResult();
	}

	/** Taps the icon and picks a source in DialogHelper's chooser; returns what was started. */
	private static ShadowActivity.IntentForResult chooseSource(AreaConfigPage config, int which) {
		config.findViewById(R.id.iconFrame).performClick();
		// The chooser's items are used as 0 for built-in images, 1 for the gallery and 2 for the
		// camera, as the tests below show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		return shadowOf(config).getNextStartedActivityForResult();
	}

	/** Saves on the config page and hands its result back to the area page. */
	private static void saveAndReturn(AreaPage areas, ShadowActivity.IntentForResult asked, AreaConfigPage config) {
		menuItem(config, "保存").performClick();
		assertTrue(config.isFinishing());
		// The saved result is passed back by hand, because the area page only refreshes once it
		// receives the config page's result.
		shadowOf(areas).receiveResult(asked.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
	}

	@Test
	public void areaPageListsTheActiveAreasOpensThemAndReloads() throws Exception {
		LoginTest.localLogin();
		AreaPage page = TestHost.open(AreaPage.class);
		GridView grid = (GridView) page.findViewById(R.id.areaGrid);
		// Four active areas are listed; at these positions the area id is one more than the
		// position (position 1 is area 2, position 2 is area 3).
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("玄关", name(grid, 0));
		assertEquals("走廊", name(grid, 3));

		grid.performItemClick(cell(grid, 1), 1, 1);
		Intent detail = LoginTest.awaitStarted(AreaDetailPage.class);
		assertEquals(2, detail.getIntExtra("AREA_ID", 0));
		assertEquals("客厅", detail.getStringExtra("AREA_NAME"));

		ShadowActivity.IntentForResult config = longPress(page, 2);
		assertEquals(AreaConfigPage.class.getName(), config.intent.getComponent().getClassName());
		assertEquals(3, config.intent.getIntExtra(AreaConfigPage.EXTRA_KEY_AREA_ID, -1));

		// a new device list rebuilds the grid (the broadcast LcMsgManager sends after storing it)
		AreaDb.updataArea(4, "储藏室", 3);
		LocalBroadcastManager.getInstance(page).sendBroadcast(
				new Intent("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED"));
		// The rebuild happens after the broadcast is handled, so the test waits for the renamed
		// fourth cell.
		TestHost.await(() -> "储藏室".equals(name(grid, 3)));

		// the ring's area sector: ContainerPage at page 3 shows the same fragment
		IntentHelper.goContainerPage(page, ContainerPage.FRAGMENT_AREA);
		ContainerPage container = TestHost.open(ContainerPage.class, LoginTest.nextStarted());
		// The fragment is added after the activity is created, so its grid is awaited before it is
		// counted.
		TestHost.await(() -> container.findViewById(R.id.areaGrid) != null);
		assertEquals(4, ((GridView) container.findViewById(R.id.areaGrid)).getAdapter().getCount());
	}

	@Test
	public void areaDetailControlsReachTheGatewayAndUnlockFollowsTheLock() throws Exception {
		LoginTest.localLogin();
		GridView grid = (GridView) TestHost.open(AreaPage.class).findViewById(R.id.areaGrid);
		grid.performItemClick(cell(grid, 1), 1, 1);
		AreaDetailPage page = TestHost.open(AreaDetailPage.class, LoginTest.awaitStarted(AreaDetailPage.class));
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.areaDetailList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// lights 1, 2; dimmable light 3; curtains 1, 2; socket 1
		assertEquals(4, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(2, adapter.getChildrenCount(2));
		// The rows start from the gateway's reported state, with light 1 on and the dimmable light
		// at 60, which arrives after the page opens.
		TestHost.await(() -> ((ToggleButton) child(list, 0, 0).findViewById(R.id.togButton)).isChecked()
				&& ((SeekBar) child(list, 1, 0).findViewById(R.id.brightnessSeekBar)).getProgress() == 60);

		// Four commands in one go: light 1 off, light 2 on, socket 1 on and curtain 2 open. A
		// single wait then checks that all of them reached the gateway.
		child(list, 0, 0).findViewById(R.id.togButton).performClick();
		child(list, 0, 1).findViewById(R.id.togButton).performClick();
		child(list, 3, 0).findViewById(R.id.togButton).performClick();
		child(list, 2, 1).findViewById(R.id.onButton).performClick();
		TestHost.await(() -> !TestHost.gateway.isLightOn(2, 1) && TestHost.gateway.isLightOn(2, 2)
				&& TestHost.gateway.isSocketOn(2, 1)
				&& TestHost.gateway.curtainState(2, 2) == Gateway.CURTAIN_OPEN);
		child(list, 2, 0).findViewById(R.id.offButton).performClick();
		TestHost.await(() -> TestHost.gateway.curtainState(2, 1) == Gateway.CURTAIN_CLOSED);
		child(list, 2, 0).findViewById(R.id.stopButton).performClick();
		TestHost.await(() -> TestHost.gateway.curtainState(2, 1) == Gateway.CURTAIN_STOPPED);

		View dimmable = child(list, 1, 0);
		dimmable.findViewById(R.id.brightnessMaxButton).performClick();
		TestHost.await(() -> TestHost.gateway.brightness(2, 3) == 100);
		dimmable.findViewById(R.id.brightnessMinButton).performClick();
		TestHost.await(() -> TestHost.gateway.brightness(2, 3) == 0);
		SeekBar bar = (SeekBar) dimmable.findViewById(R.id.brightnessSeekBar);
		bar.setProgress(40);
		// setProgress alone sends nothing; the brightness goes out only when the listener's
		// onStopTrackingTouch runs, as when a finger lifts.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		TestHost.await(() -> TestHost.gateway.brightness(2, 3) == 40);

		// the unlock item shows only while the area is locked
		assertNull(menuItem(page, "解锁"));
		TestHost.gateway.setLocked(2, true);
		TestHost.await(() -> menuItem(page, "解锁") != null);
		menuItem(page, "解锁").performClick();
		TestHost.await(() -> !TestHost.gateway.isLocked(2) && menuItem(page, "解锁") == null);

		// refresh asks again: a change the gateway did not push shows up
		TestHost.gateway.setSilent(true);
		TestHost.gateway.setLightOn(2, 1, true);
		TestHost.gateway.setSilent(false);
		// The settle gives any pushed update time to arrive, so the unchecked toggle shows that
		// the page learns of the silent change only by asking.
		TestHost.settle(200);
		assertFalse(((ToggleButton) child(list, 0, 0).findViewById(R.id.togButton)).isChecked());
		menuItem(page, "刷新").performClick();
		TestHost.await(() -> ((ToggleButton) child(list, 0, 0).findViewById(R.id.togButton)).isChecked());
	}

	private static View child(ExpandableListView list, int group, int child) {
		// Each call builds a new row view from the adapter, so it reflects the row's current
		// state.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	@Test
	public void areaConfigSavesANameAndABuiltInPictureAndRefusesBadNames() throws Exception {
		LoginTest.localLogin();
		AreaPage areas = TestHost.open(AreaPage.class);
		GridView grid = (GridView) areas.findViewById(R.id.areaGrid);
		Bitmap before = icon(grid, 0);
		ShadowActivity.IntentForResult asked = longPress(areas, 0);
		AreaConfigPage config = TestHost.open(AreaConfigPage.class, asked.intent);
		EditText name = (EditText) config.findViewById(R.id.nameEditText);
		assertEquals("玄关", name.getText().toString());

		ShadowActivity.IntentForResult pick = chooseSource(config, 0);
		InternalImageSelectionPage images = TestHost.open(InternalImageSelectionPage.class, pick.intent);
		GridView imageGrid = (GridView) images.findViewById(R.id.imageGrid);
		// The built-in picker offers 23 images; the test picks position 7, which the final
		// assertion expects to be area_default_icon_balcony.
		assertEquals(23, imageGrid.getAdapter().getCount());
		imageGrid.performItemClick(imageGrid.getAdapter().getView(7, null, imageGrid), 7, 7);
		assertTrue(images.isFinishing());
		shadowOf(config).receiveResult(pick.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());

		// A name of only spaces counts as empty, and the name of another existing area is refused;
		// after both refusals the page stays open.
		name.setText("  ");
		menuItem(config, "保存").performClick();
		assertEquals("区域名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("客厅");
		menuItem(config, "保存").performClick();
		assertEquals("已存在相同名称的区域", ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());

		name.setText("门厅");
		saveAndReturn(areas, asked, config);
		assertEquals("门厅", name(grid, 0));
		Bitmap balcony = BitmapFactory.decodeResource(areas.getResources(), R.drawable.area_default_icon_balcony);
		assertTrue(icon(grid, 0).sameAs(balcony));
		// Checking that the old icon differs from the balcony image shows that the earlier match
		// comes from the save and not from the starting state.
		assertFalse(before.sameAs(balcony));
	}

	@Test
	public void areaConfigTakesAPictureFromTheGalleryAndTheCamera() throws Exception {
		LoginTest.localLogin();
		AreaPage areas = TestHost.open(AreaPage.class);
		GridView grid = (GridView) areas.findViewById(R.id.areaGrid);

		// the gallery answers with the Uri of a large red picture
		ShadowActivity.IntentForResult asked = longPress(areas, 1);
		AreaConfigPage config = TestHost.open(AreaConfigPage.class, asked.intent);
		ShadowActivity.IntentForResult pick = chooseSource(config, 1);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File png = new File(config.getCacheDir(), "red.png");
		// A 1200 by 800 picture is larger than the icon bounds; after saving, the shown bitmap
		// must be at most 322 by 212 and still red.
		Bitmap red = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// a second pick that is no picture keeps the red one
		File bad = new File(config.getCacheDir(), "bad.png");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			// A one-byte file cannot be decoded, so the page shows its gallery failure toast and
			// keeps the red picture chosen earlier.
			out.write(1);
		}
		pick = chooseSource(config, 1);
		shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
		assertEquals("未能获取画廊图片", ShadowToast.getTextOfLatestToast());
		saveAndReturn(areas, asked, config);
		Bitmap shown = icon(grid, 1);
		assertEquals("客厅", name(grid, 1));
		assertEquals(Color.RED, shown.getPixel(10, 10));
		assertTrue(shown.getWidth() <= 322 && shown.getHeight() <= 212);

		// the camera answers with a small blue bitmap in "data"; the red file is removed
		asked = longPress(areas, 1);
		config = TestHost.open(AreaConfigPage.class, asked.intent);
		pick = chooseSource(config, 2);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
		Bitmap blue = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// The camera path reads the bitmap from the "data" extra rather than from a Uri.
		shadowOf(config).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", blue));
		saveAndReturn(areas, asked, config);
		assertEquals(Color.BLUE, icon(grid, 1).getPixel(10, 10));
		// After the camera picture replaces the gallery one, external_images must hold exactly one
		// file, so the red file has been removed.
		String[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "external_images").list();
		assertNotNull(files);
		assertEquals(1, files.length);
	}
}
