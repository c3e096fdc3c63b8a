/*
 * Tests the app's update checks and downloads, the About and help pages, the home ring's sectors
 * and "call" push messages. The version code the update server reports decides the outcome: 1
 * matches the app's V1.0 and counts as up to date, and 2 or 3 counts as newer. Robolectric does
 * not run started services, so their intents are found on the application shadow and run by hand
 * through a ServiceController. Pushes are sent as broadcasts and read back on InfoPage.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.update.AppUpdateService;
import cc.ralnero.smarthome.update.AppVersionInfo;
import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

	/**
	 * The key under which AppUpdateService intents carry their job type, such as TYPE_DOWNLOAD.
	 */
	private static final String EXTRA_TYPE = "cc.ralnero.smarthome.EXTRA_TYPE";

	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The notification the app shows under the id, or null. */
	private static Notification notification(int id) {
		// The shadow keeps the notifications the app posted, by id; all the tests here look at id
		// 2.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Idles the main looper until the app starts AppUpdateService; leaves other starts alone. */
	private static Intent awaitUpdateService() throws Exception {
		// 1000 rounds of 20 ms gives about 20 seconds. getAllStartedServices only reads the
		// started intents, so MessageService starts are left for TestHost to handle.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : shadowOf(app()).getAllStartedServices()) {
				if (AppUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
					return intent;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("AppUpdateService not started");
	}

	/** Android's part: runs the service with the intent (onHandleIntent on the service's thread). */
	private static ServiceController<AppUpdateService> runUpdateService(Intent intent) {
		// The service is created and then given one start command with flags 0 and start id 1.
		return Robolectric.buildService(AppUpdateService.class, intent).create().startCommand(0, 1);
	}

	/** Presses and releases the ring where its touch pad has the sector's colour. */
	private static void touchSector(HomePage home, int colorRes) {
		View pad = home.findViewById(R.id.loopMenuTouchPad);
		Bitmap b = ((BitmapDrawable) ((LoopMenuButton) pad).getDrawable()).getBitmap();
		// The pixels are read row by row, so index i lies at column i % width and row i / width.
		// For example, with a width of 100, i = 250 gives (50, 2). The first pixel of the sector's
		// colour is pressed at time 0 and released at time 10.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int color = home.getResources().getColor(colorRes);
		for (int i = 0; i < px.length; i++) {
			if (px[i] == color) {
				float x = i % b.getWidth(), y = i / b.getWidth();
				pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
		}
		throw new AssertionError("no pixel of the sector's colour");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Job 1: About's update row finds a newer version; the dialog's download stores and installs it. */
	@Test
	public void aboutFindsANewerVersionAndItsDownloadInstalls() throws Exception {
		// 2 is above the app's own version, so the check offers the update.
		TestHost.updates.setVersionCode(2);
		AboutPage about = TestHost.open(AboutPage.class);
		ListView list = (ListView) about.findViewById(R.id.aboutListView);
		list.performItemClick(null, 0, 0);
		TestHost.await(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("iNod有新版本，是否现在升级？", shadowOf(dialog).getTitle().toString());
		// the row shows the new-version mark
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.newVersionMark).getVisibility());

		// another app's file of the package's name and length in the public Downloads folder
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// The file has the same name and length as the real package but holds only zeros. The
		// asserts below require the installed file to be in the app's own folder and to hold the
		// real bytes.
		Files.write(new File(downloads, "iNod_2.apk").toPath(), new byte[TestHost.updates.apkBytes().length]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = awaitUpdateService();
		assertEquals(AppUpdateService.TYPE_DOWNLOAD, download.getIntExtra(EXTRA_TYPE, -1));
		ServiceController<AppUpdateService> service = runUpdateService(download);
		// The one-element array lets the lambda store the intent it found.
		Intent[] install = new Intent[1];
		TestHost.await(() -> (install[0] = LoginTest.nextStarted()) != null);
		// The service is destroyed once the install intent has appeared, so its thread ends within
		// this test.
		service.destroy();
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.getParentFile());
		assertArrayEquals(TestHost.updates.apkBytes(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aboutCheckTellsTheLatestVersionOrANetworkFault() throws Exception {
		TestHost.updates.setVersionCode(1);
		AboutPage about = TestHost.open(AboutPage.class);
		ListView list = (ListView) about.findViewById(R.id.aboutListView);
		list.performItemClick(null, 0, 0);
		TestHost.await(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// With the update server stopped, the second check fails and shows the network toast;
		// neither check opens a dialog.
		TestHost.updates.stop();
		list.performItemClick(null, 0, 0);
		TestHost.await(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Job 2: LoginPage's check marks and notifies; HomePage's bar then downloads. */
	@Test
	public void loginCheckNotifiesAndHomeBarDownloads() throws Exception {
		TestHost.updates.setVersionCode(3);
		LoginTest.localLogin();
		TestHost.await(() -> notification(2) != null);
		// The check on login stores the newer code 3 in Setting before the notification is shown.
		assertEquals(3, Setting.getNewVersionCode());
		assertEquals("iNod发现新版本", notification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		HomePage home = TestHost.open(HomePage.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.nwNewVersionBar).getVisibility());
		home.findViewById(R.id.nwDownload).performClick();
		Intent download = awaitUpdateService();
		assertEquals(AppUpdateService.TYPE_DOWNLOAD, download.getIntExtra(EXTRA_TYPE, -1));
		// The extra under this key holds the whole AppVersionInfo, with its code and download
		// address.
		AppVersionInfo info = download.getParcelableExtra("cc.ralnero.smarthome.EXTRA_URL");
		assertEquals(3, info.versionCode);
		assertEquals(TestHost.updates.apkUrl(), info.downloadUrl);
	}

	/** Job 3: the alarm LoginPage schedules runs the service's check, which notifies. */
	@Test
	public void scheduledCheckNotifiesANewVersion() throws Exception {
		TestHost.open(LoginPage.class); // no Wi-Fi: no check on start, only the schedule
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent targets a service; its saved intent is what the alarm would
		// deliver, and it is run by hand below.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertTrue(shadowOf(alarm.operation).isService());
		Intent check = shadowOf(alarm.operation).getSavedIntent();

		TestHost.updates.setVersionCode(2);
		// Wi-Fi is connected before the service runs, since without it the check on start was
		// skipped.
		TestHost.setWifiConnected();
		ServiceController<AppUpdateService> service = runUpdateService(check);
		TestHost.await(() -> notification(2) != null);
		service.destroy();
		assertEquals(2, Setting.getNewVersionCode());
		// tapping the notification downloads the new version
		Intent tap = shadowOf(notification(2).contentIntent).getSavedIntent();
		assertEquals(AppUpdateService.TYPE_DOWNLOAD, tap.getIntExtra(EXTRA_TYPE, -1));
	}

	@Test
	public void aboutShowsTheVersionRowsAndCopyright() throws Exception {
		SystemPage system = TestHost.open(SystemPage.class);
		((GridView) system.findViewById(R.id.settingGrid)).performItemClick(null, 4, 4);
		AboutPage about = TestHost.open(AboutPage.class, LoginTest.awaitStarted(AboutPage.class));
		assertEquals("iNod V1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.copyright)).getText().toString().contains("All Rights Reserved."));
		ListView list = (ListView) about.findViewById(R.id.aboutListView);
		String[] titles = { "检查新版本", "新手帮助", "客服电话", "意见反馈" };
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(list.getAdapter().getView(i, null, list), R.id.aboutTitle));
		}
		assertEquals("V1.0", text(list.getAdapter().getView(0, null, list), R.id.aboutRightText));
		// Position 2 is a row the app does not support; it only shows a toast.
		list.performItemClick(null, 2, 2);
		assertEquals("暂不支持此功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpFromAboutListsQuestionsAndAnswers() throws Exception {
		AboutPage about = TestHost.open(AboutPage.class);
		((ListView) about.findViewById(R.id.aboutListView)).performItemClick(null, 1, 1);
		HelpPage help = TestHost.open(HelpPage.class, LoginTest.awaitStarted(HelpPage.class));
		assertEquals("常见问题", ((TextView) help.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) help.findViewById(R.id.qaListView);
		// The help list has nine entries, so index 8 is the last one.
		assertEquals(9, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("如何修改房间/区域名称？", text(first, R.id.question));
		assertTrue(text(first, R.id.answer).startsWith("主菜单—区域，长按"));
		View last = list.getAdapter().getView(8, null, list);
		assertTrue(text(last, R.id.answer).contains("网关参数设置"));
	}

	@Test
	public void utilitySectorOpensLightCurtainAndSocketPages() throws Exception {
		HomePage home = TestHost.open(HomePage.class);
		touchSector(home, R.color.loop_menu_utility_color);
		UtilityPage utility = TestHost.open(UtilityPage.class, LoginTest.awaitStarted(UtilityPage.class));
		GridView grid = (GridView) utility.findViewById(R.id.areaGrid);
		grid.performItemClick(null, 0, 0);
		// Positions 0 and 1 both open ContainerPage, with the fragment index equal to the grid
		// position; position 2 opens SocketPage instead.
		assertEquals(0, LoginTest.awaitStarted(ContainerPage.class).getIntExtra("cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT", -1));
		grid.performItemClick(null, 1, 1);
		assertEquals(1, LoginTest.awaitStarted(ContainerPage.class).getIntExtra("cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT", -1));
		grid.performItemClick(null, 2, 2);
		LoginTest.awaitStarted(SocketPage.class);
	}

	private static void push(String json) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// The category is the app's package and the broadcast requires the push permission, so
		// only the app's own receiver gets it.
		intent.addCategory(app().getPackageName());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, json);
		app().sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
		// Idling runs the receiver before the next push, which keeps the pushes in the order they
		// were sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String call(int room, long time) {
		// The time is sent as a quoted string, not as a JSON number.
		return "{\"push_type\":\"call\",\"room_id\":" + room + ",\"current_time_millis\":\"" + time + "\"}";
	}

	/** Job 4: "call" pushes show on InfoPage, newest first; other pushes store nothing; ten kept. */
	@Test
	public void callPushesShowOnInfoPageNewestFirst() throws Exception {
		LoginTest.localLogin();
		HomePage home = TestHost.open(HomePage.class);
		long t = 1400000000000L;
		push(call(1, t));
		push(call(2, t + 60000));
		// Neither the alarm push nor the cut-off JSON adds a row, so only the two calls are shown,
		// with room 2 first because it is 60 s newer.
		push("{\"push_type\":\"alarm\",\"room_id\":3,\"current_time_millis\":\"" + (t + 120000) + "\"}");
		push("{\"push_type\":\"call\",");
		touchSector(home, R.color.loop_menu_info_color);
		InfoPage info = TestHost.open(InfoPage.class, LoginTest.awaitStarted(InfoPage.class));
		ListView list = (ListView) info.findViewById(R.id.infoList);
		Adapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("客厅", text(rows.getView(0, null, list), android.R.id.text1));
		assertEquals("玄关", text(rows.getView(1, null, list), android.R.id.text1));
		// The expected time is formatted with the same pattern in the default time zone, from the
		// newer call's millis.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(t + 60000)),
				text(rows.getView(0, null, list), android.R.id.text2));

		// These are nine more calls for room 3, eleven in all. Only ten are kept, so room 1's
		// oldest call is dropped: rows 0 to 8 are room 3, newest first, and row 9 is room 2.
		for (int i = 2; i <= 10; i++) {
			push(call(3, t + 60000L * i));
		}
		list = (ListView) TestHost.open(InfoPage.class).findViewById(R.id.infoList);
		rows = list.getAdapter();
		assertEquals(10, rows.getCount());
		assertEquals("餐厅", text(rows.getView(0, null, list), android.R.id.text1));
		assertEquals("客厅", text(rows.getView(9, null, list), android.R.id.text1));
	}
}
