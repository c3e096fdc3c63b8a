/*
 * Drives login, logout and connection loss end to end, with every test run between TestHost.start
 * and TestHost.stop. Pages are opened with TestHost.open, actions are fired by clicks, and the
 * asynchronous outcome is awaited through the queue of started activities, toasts, the states
 * collected in TestHost.states or ConnectionState. The static helpers awaitStarted and localLogin
 * are also used by ScenesTest as setup steps.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.db.LightDb;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.service.LcMsgManager;
import cc.ralnero.smarthome.service.RmMsgManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	/**
	 * Pops the next intent the application started, or null when the queue is empty; each call
	 * consumes one, so an intent read here cannot be read again.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the app starts an activity of the given class; returns its intent. */
	static Intent awaitStarted(final Class<? extends Activity> page) throws Exception {
		// A one-element array, because the lambda may only capture an effectively final variable
		// but must hand the match back out.
		final Intent[] found = new Intent[1];
		TestHost.await(() -> {
			Intent i;
			// Each poll drains the whole queue and keeps the last matching intent, so activities
			// of other classes started meanwhile are thrown away, not left for later calls.
			while ((i = nextStarted()) != null) {
				if (i.getComponent() != null && page.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
			}
			// found[0] stays set across polls, so a match seen once ends the wait even when later
			// polls find the queue empty.
			return found[0] != null;
		});
		return found[0];
	}

	static LoginPage loginPage(String user, String password) {
		LoginPage page = TestHost.open(LoginPage.class);
		((EditText) page.findViewById(R.id.usernameInput)).setText(user);
		((EditText) page.findViewById(R.id.passwordInput)).setText(password);
		return page;
	}

	/** Logs in locally against the gateway stand-in and waits for the device lists. */
	static void localLogin() throws Exception {
		// Wi-Fi is marked connected before the page opens; the local tab is then clicked with the
		// user and password fields left as they are.
		TestHost.setWifiConnected();
		LoginPage page = TestHost.open(LoginPage.class);
		page.findViewById(R.id.tab_local).performClick();
		awaitStarted(HomePage.class);
		// HomePage starts before the device lists arrive, so this second wait is needed before
		// callers read lights or scenes.
		TestHost.await(() -> AppContext.getInstace().isDeviceListEverUpdated());
	}

	@Test
	public void serverConfigPageSavesAValidAddressAndRefusesAnInvalidOne() {
		LoginPage login = TestHost.open(LoginPage.class);
		login.findViewById(R.id.setting).performClick();
		Intent intent = nextStarted();
		assertEquals(ServerConfigPage.class.getName(), intent.getComponent().getClassName());
		ServerConfigPage page = TestHost.open(ServerConfigPage.class, intent);
		((EditText) page.findViewById(R.id.serverIpInput)).setText("300.1.2.3");
		((EditText) page.findViewById(R.id.serverPortInput)).setText("9000");
		page.findViewById(R.id.confirm).performClick();
		// 300 is outside the 0 to 255 range of an address part, so the page shows the toast and
		// stays open.
		assertEquals("请正确填写IP地址", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		((EditText) page.findViewById(R.id.serverIpInput)).setText("10.0.0.7");
		page.findViewById(R.id.confirm).performClick();
		assertTrue(page.isFinishing());
		// Only after the valid click do both the address and the port read back through Setting.
		assertEquals("10.0.0.7", Setting.getRemoteServerIpAddress());
		assertEquals(9000, Setting.getRemoteServerPort());
	}

	@Test
	public void remoteLoginOpensHomePage() throws Exception {
		loginPage(TestHost.USER, TestHost.PASSWORD).findViewById(R.id.tab_remote).performClick();
		awaitStarted(HomePage.class);
		assertEquals(ConnectionState.State.REMOTE_CONNECTED, ConnectionState.getInstance().getState());
		assertEquals(TestHost.gateway.gatewayId(), AppContext.getInstace().getCurrentGatewayId());
		// The server records the user of its last login, which shows the typed name was actually
		// sent.
		assertEquals(TestHost.USER, TestHost.remoteServer.getLastUser());
	}

	@Test
	public void hintsReachThePageAndAnotherListener() throws Exception {
		// a second listener beside the page in front, registered the way a page registers
		final List<String> hints = new CopyOnWriteArrayList<>();
		// The handler runs on the main looper, the same thread the pages use; returning true marks
		// each message as handled.
		Messenger second = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
			hints.add(msg.getData().getString("cc.ralnero.smarthome.EXTRA_HINT"));
			return true;
		}));
		// Registered with both the local and the remote manager so hints from either reach it; the
		// finally block unregisters it so later tests do not keep feeding this list.
		LcMsgManager.getInstance().registListener(second);
		RmMsgManager.getInstance().registListener(second);
		try {
			loginPage(TestHost.USER, TestHost.PASSWORD).findViewById(R.id.tab_remote).performClick();
			awaitStarted(HomePage.class);
			assertTrue(hints.contains("远程登录成功"));
			assertTrue(ShadowToast.showedToast("远程登录成功"));
			TestHost.await(() -> AppContext.getInstace().isDeviceListEverUpdated());

			DeviceListPage page = TestHost.open(DeviceListPage.class);
			// Settling lets the page's own first load finish, so its hints are cleared below and
			// only the hint from the refresh is awaited.
			TestHost.settle(100);
			hints.clear();
			ShadowToast.reset();
			shadowOf(page).clickMenuItem(R.id.refresh);
			TestHost.await(() -> hints.contains("获取智能网关设备列表成功"));
			assertTrue(ShadowToast.showedToast("获取智能网关设备列表成功"));
		} finally {
			LcMsgManager.getInstance().unregistListener(second);
			RmMsgManager.getInstance().unregistListener(second);
		}
	}

	@Test
	public void remoteHeartbeatFailsOnlyOnTwoTimeoutsInARow() throws Exception {
		loginPage(TestHost.USER, TestHost.PASSWORD).findViewById(R.id.tab_remote).performClick();
		awaitStarted(HomePage.class);
		// the heartbeat timer's ticks: one reply lost, one answered, one lost again
		for (boolean lost : new boolean[] { true, false, true }) {
			// Lost replies get 4000 ms to time out and answered ones 300 ms to be handled; lost,
			// answered, lost never has two losses side by side, so no failure may appear. The flag
			// is still true afterwards, so the fourth heartbeat below is lost too and makes two in
			// a row.
			TestHost.remoteServer.setHeartbeatsUnanswered(lost);
			Command.remoteHeartbeat();
			TestHost.settle(lost ? 4000 : 300);
		}
		assertFalse(TestHost.states.contains(ConnectionState.State.REMOTE_HEARTBEAT_FAILED));
		assertEquals(ConnectionState.State.REMOTE_CONNECTED, ConnectionState.getInstance().getState());
		Command.remoteHeartbeat();
		TestHost.await(() -> TestHost.states.contains(ConnectionState.State.REMOTE_HEARTBEAT_FAILED));
	}

	@Test
	public void remoteLoginWithAWrongPasswordFails() throws Exception {
		loginPage(TestHost.USER, "wrong999").findViewById(R.id.tab_remote).performClick();
		// After the failure state shows up, 300 ms more gives any wrongly started HomePage time to
		// appear, and the queue must then be empty.
		TestHost.await(() -> TestHost.states.contains(ConnectionState.State.REMOTE_LOGIN_FAILED));
		TestHost.settle(300);
		assertNull(nextStarted());
	}

	@Test
	public void remoteLoginNeedsAServer() throws Exception {
		// A port of -1 leaves the server unset, so the click only shows the toast and the
		// connection state never leaves UNKNOWN.
		Setting.setRemoteServerPort(-1);
		loginPage(TestHost.USER, TestHost.PASSWORD).findViewById(R.id.tab_remote).performClick();
		assertEquals("远程登录前请设置服务器IP地址与端口号", ShadowToast.getTextOfLatestToast());
		TestHost.settle(100);
		assertEquals(ConnectionState.State.UNKNOWN, ConnectionState.getInstance().getState());
	}

	@Test
	public void localLoginOpensHomePageAndStoresTheDeviceLists() throws Exception {
		localLogin();
		assertEquals(ConnectionState.State.LOCAL_CONNECTED, ConnectionState.getInstance().getState());
		// the stand-in's home has seven lights in four rooms
		assertEquals(7, LightDb.queryActiveLightItems().size());
	}

	@Test
	public void localLoginWithNoGatewayShowsTheHint() throws Exception {
		// The gateway is stopped before the page opens, so the local search finds nothing.
		TestHost.gateway.stop();
		TestHost.setWifiConnected();
		LoginPage page = TestHost.open(LoginPage.class);
		page.findViewById(R.id.tab_local).performClick();
		TestHost.await(() -> "本地登录失败，未发现智能网关".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestHost.states.contains(ConnectionState.State.LOCAL_GATEWAY_NOT_FOUND));
	}

	@Test
	public void rememberedAccountIsOfferedAndAutoLoginLogsInByItself() throws Exception {
		LoginPage page = loginPage(TestHost.USER, TestHost.PASSWORD);
		((CheckBox) page.findViewById(R.id.rememberPassword)).setChecked(true);
		((CheckBox) page.findViewById(R.id.autoLogin)).setChecked(true);
		page.findViewById(R.id.tab_remote).performClick();
		awaitStarted(HomePage.class);
		// Stopping and starting TestHost again acts as a fresh app launch; the checked boxes must
		// bring the account back and, with no click, log in by themselves.
		TestHost.stop();
		TestHost.start();

		LoginPage again = TestHost.open(LoginPage.class);
		assertEquals(TestHost.USER, ((TextView) again.findViewById(R.id.usernameInput)).getText().toString());
		assertEquals(TestHost.PASSWORD, ((TextView) again.findViewById(R.id.passwordInput)).getText().toString());
		assertTrue(Setting.getRememberedUserNameSet().contains(TestHost.USER));
		awaitStarted(HomePage.class);
		assertEquals(ConnectionState.State.REMOTE_CONNECTED, ConnectionState.getInstance().getState());
	}

	@Test
	public void logoutStopsTheServiceAndOpensLoginPage() throws Exception {
		localLogin();
		HomePage home = TestHost.open(HomePage.class);
		SystemPage system = TestHost.open(SystemPage.class);
		GridView grid = (GridView) system.findViewById(R.id.settingGrid);
		// Position 5 of the settings grid opens the logout confirmation, and its positive button
		// performs the logout.
		grid.performItemClick(null, 5, 5);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// a new task, so the clear-task flag takes the signed-in pages off the back stack
		int flags = awaitStarted(LoginPage.class).getFlags();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertEquals(ConnectionState.State.END_BY_USER, ConnectionState.getInstance().getState());
		assertTrue(home.isFinishing());
		assertTrue(system.isFinishing());
		// Settling gives the closed connection time to reach the gateway before its client count
		// is checked.
		TestHost.settle(300);
		assertEquals(0, TestHost.gateway.getClientCount());
	}

	@Test
	public void brokenConnectionShowsTheBarAndRetryConnects() throws Exception {
		localLogin();
		HomePage home = TestHost.open(HomePage.class);
		final TextView hint = (TextView) home.findViewById(R.id.ntHint);
		final View bar = (View) hint.getParent();
		// Stopping the gateway mid-session must bring up the bar with a hint whose text has a
		// 0x-prefixed code in parentheses after its fixed start.
		TestHost.gateway.stop();
		TestHost.await(() -> bar.getVisibility() == View.VISIBLE
				&& TestHost.states.contains(ConnectionState.State.LOCAL_GATEWAY_NOT_FOUND));
		assertTrue(hint.getText().toString().startsWith("网络连接异常(0x"));

		// A new Gateway replaces the stopped one in TestHost.gateway, so the retry and
		// TestHost.stop both reach the running instance.
		TestHost.gateway = new standin.Gateway();
		TestHost.gateway.start();
		home.findViewById(R.id.ntRetry).performClick();
		// The retry must take the bar to GONE, not merely INVISIBLE.
		TestHost.await(() -> bar.getVisibility() == View.GONE);
		assertEquals(ConnectionState.State.LOCAL_CONNECTED, ConnectionState.getInstance().getState());
	}
}
