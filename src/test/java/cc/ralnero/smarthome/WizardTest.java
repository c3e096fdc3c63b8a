package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;

import standin.Gateway;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		wifi().setWifiEnabled(true);
		reportNetwork(null);
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** Android's part: the network-state broadcast with the network joined (ssid) or none (null). */
	private static void reportNetwork(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi()).setConnectionInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app asks to join the gateway's network "iNod". */
	private static void awaitJoinRequest() throws Exception {
		TestHost.await(() -> shadowOf(wifi()).getLastEnabledNetwork() != null);
		Pair<Integer, Boolean> enabled = shadowOf(wifi()).getLastEnabledNetwork();
		for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
			if (c.networkId == enabled.first) {
				assertEquals("\"iNod\"", c.SSID);
				assertEquals("\"12345678\"", c.preSharedKey);
			}
		}
	}

	/** SystemPage's first item, then the wizard's start and next buttons. */
	private static WizardPageWifiAutoLink startWizard() {
		SystemPage system = TestHost.open(SystemPage.class);
		((GridView) system.findViewById(R.id.settingGrid)).performItemClick(null, 0, 0);
		Intent intent = LoginTest.nextStarted();
		assertEquals(WizardPageWifiAutoLink.class.getName(), intent.getComponent().getClassName());
		WizardPageWifiAutoLink page = TestHost.open(WizardPageWifiAutoLink.class, intent);
		page.findViewById(R.id.nextStep).performClick();
		page.findViewById(R.id.nextStep).performClick();
		return page;
	}

	/** Runs the wizard up to the mode page, picks the connection and gateway mode, presses next. */
	private static Intent chooseMode(int connection, int gatewayMode, Class<?> next) throws Exception {
		startWizard();
		awaitJoinRequest();
		reportNetwork("iNod");
		WizardPageModeSelection page = TestHost.open(WizardPageModeSelection.class,
				LoginTest.awaitStarted(WizardPageModeSelection.class));
		select(page, R.id.connectionSpinner, connection);
		select(page, R.id.gatewaySpinner, gatewayMode);
		page.findViewById(R.id.nextStep).performClick();
		Intent intent = LoginTest.nextStarted();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void select(android.app.Activity page, int spinner, int position) {
		((Spinner) page.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(android.app.Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** Waits for the module page's post and the success dialog, then presses its button. */
	private static Map<String, String> awaitConfigured(android.app.Activity page) throws Exception {
		TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "配置成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// the progress dialog, which can cancel the run, was shown while it worked
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& "配置中，请稍后..".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		return TestHost.wifiModule.lastFields();
	}

	@Test
	public void clientModeSendsTheWifiSettingsAndRefusesBadInput() throws Exception {
		WizardPageWifiConfig page = TestHost.open(WizardPageWifiConfig.class,
				chooseMode(1, 0, WizardPageWifiConfig.class));
		page.findViewById(R.id.nextStep).performClick();
		assertEquals("网络SSID不能为空", ShadowToast.getTextOfLatestToast());

		fill(page, R.id.ssidEditText, "home+5G");
		select(page, R.id.secSpinner, 4);
		fill(page, R.id.passEditText, "pass%12+34");
		select(page, R.id.ipTypeSpinner, 1);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ipAddrGroup).getVisibility());
		fill(page, R.id.ipAddrEditText, "192.168.1.300");
		fill(page, R.id.maskEditText, "255.255.255.0");
		fill(page, R.id.gatewayEditText, "192.168.1.1");
		fill(page, R.id.prmDnsEditText, "8.8.8.8");
		page.findViewById(R.id.nextStep).performClick();
		assertEquals("\"192.168.1.300\"不是有效的IP地址", ShadowToast.getTextOfLatestToast());
		assertTrue(TestHost.wifiModule.posts().isEmpty());

		fill(page, R.id.ipAddrEditText, "192.168.1.30");
		page.findViewById(R.id.nextStep).performClick();
		Map<String, String> fields = awaitConfigured(page);
		assertEquals("2", fields.get("netmode"));
		assertEquals("home+5G,wpa2_tkip,pass%12+34", fields.get("wifi_conf"));
		assertEquals("0", fields.get("dhcpc"));
		assertEquals("192.168.1.30,255.255.255.0,192.168.1.1", fields.get("net_ip"));
		assertEquals("8.8.8.8,", fields.get("net_dns"));
		assertEquals("8081", fields.get("C2_port"));
		assertEquals(0, TestHost.gateway.gatewayMode());
		assertEquals(0, TestHost.gateway.serverSetting());
	}

	@Test
	public void wanModeSendsTheServerAddress() throws Exception {
		WizardPageServerConfig server = TestHost.open(WizardPageServerConfig.class,
				chooseMode(0, 1, WizardPageServerConfig.class));
		fill(server, R.id.serverIpEditText, "10.0.0.9");
		fill(server, R.id.serverPortEditText, "70000");
		server.findViewById(R.id.nextStep).performClick();
		assertEquals("\"70000\"不是有效的服务器端口号", ShadowToast.getTextOfLatestToast());
		fill(server, R.id.serverPortEditText, "9000");
		server.findViewById(R.id.nextStep).performClick();
		Intent intent = LoginTest.nextStarted();
		assertEquals(WizardPageWifiConfig.class.getName(), intent.getComponent().getClassName());

		WizardPageWifiConfig page = TestHost.open(WizardPageWifiConfig.class, intent);
		assertEquals(View.GONE, page.findViewById(R.id.ssidGroup).getVisibility());
		page.findViewById(R.id.nextStep).performClick();
		Map<String, String> fields = awaitConfigured(page);
		assertEquals("1", fields.get("netmode"));
		assertEquals("1", fields.get("dhcpc"));
		assertEquals("client", fields.get("mode"));
		assertEquals("10.0.0.9", fields.get("remoteip"));
		assertEquals("9000", fields.get("remoteport"));
		assertEquals(2, TestHost.gateway.gatewayMode());
		assertEquals(1, TestHost.gateway.serverSetting());
	}

	@Test
	public void apModeSendsTheApSettings() throws Exception {
		WizardPageApConfig page = TestHost.open(WizardPageApConfig.class,
				chooseMode(1, 2, WizardPageApConfig.class));
		fill(page, R.id.ssidEditText, "gw-ap");
		select(page, R.id.secSpinner, 1);
		fill(page, R.id.passEditText, "apsecret1");
		// a gateway that does not acknowledge op 80 gets no Wi-Fi settings; the button retries
		TestHost.gateway.setSilent(true);
		final Button next = (Button) page.findViewById(R.id.nextStep);
		next.performClick();
		TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		TestHost.await(() -> "重试".equals(next.getText().toString()));
		assertEquals("提示：配置失败，请检查网络", ((TextView) page.findViewById(R.id.hint)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(TestHost.wifiModule.posts().isEmpty());
		// the same when the gateway closes the connection instead of answering
		next.performClick();
		TestHost.await(() -> ShadowDialog.getLatestDialog().isShowing() && TestHost.gateway.getClientCount() == 1);
		TestHost.settle(200);
		TestHost.gateway.closeClients();
		TestHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(TestHost.wifiModule.posts().isEmpty());
		TestHost.gateway.setSilent(false);
		next.performClick();
		Map<String, String> fields = awaitConfigured(page);
		assertEquals("3", fields.get("netmode"));
		assertEquals("gw-ap,wpa2_aes,apsecret1", fields.get("wifi_conf"));
		assertEquals("1", fields.get("dhcpd"));
		assertEquals("192.168.1.100,192.168.1.200,255.255.255.0,192.168.1.254", fields.get("dhcpd_ip"));
		assertEquals(1, TestHost.gateway.gatewayMode());
		assertEquals(0, TestHost.gateway.serverSetting());
	}

	@Test
	public void wrongModeOrNoJoinIsToldAndRetryGoesOn() throws Exception {
		TestHost.gateway.setWorkingMode(Gateway.MODE_CLIENT);
		WizardPageWifiAutoLink page = startWizard();
		final TextView hint = (TextView) page.findViewById(R.id.hint);
		final View retry = page.findViewById(R.id.retry);
		awaitJoinRequest();
		reportNetwork("iNod");
		TestHost.await(() -> hint.getText().toString().contains("非设置模式"));
		assertEquals(View.VISIBLE, retry.getVisibility());

		// the gateway resets into setting mode, but the phone does not join its network this time
		TestHost.gateway.setWorkingMode(Gateway.MODE_SETTING);
		reportNetwork(null);
		retry.performClick();
		TestHost.settle(15000);
		TestHost.await(() -> hint.getText().toString().contains("未能搜索到iNod智能网关"));
		assertEquals(null, LoginTest.nextStarted());

		retry.performClick();
		awaitJoinRequest();
		reportNetwork("iNod");
		LoginTest.awaitStarted(WizardPageModeSelection.class);
		assertTrue(page.isFinishing());
	}
}
