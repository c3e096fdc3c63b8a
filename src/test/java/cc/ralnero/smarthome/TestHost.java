/*
 * Hosts the app's runtime for the Robolectric tests. It starts the local account, gateway, remote,
 * update and Wi-Fi module servers and writes their loopback addresses and ports into Setting. It
 * keeps a stack of page controllers and a single MessageService. await and settle pump everything
 * in a fixed order: service intents, the main looper, then pages that are going back. start must
 * run before anything else, because the servers and Setting it fills are what the app talks to;
 * stop undoes it, closing the pages and the service before the servers go down.
 */
package cc.ralnero.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.service.MessageService;
import standin.AccountWebServer;
import standin.Gateway;
import standin.RemoteServer;
import standin.UpdateWebServer;
import standin.WifiModulePage;

/**
 * Does the host's part that Robolectric leaves out, for the tests and the start command: runs the
 * stand-ins on loopback and points the app's settings at them, hands each started MessageService
 * intent to one service instance (and destroys it on stopService), sets Wi-Fi as connected, and
 * idles the main looper while the app's background threads work.
 */
public final class TestHost {

	public static final String USER = "tester";
	public static final String PASSWORD = "secret123";
	public static final String EMAIL = "tester@example.com";

	public static Gateway gateway;
	public static RemoteServer remoteServer;
	public static AccountWebServer accounts;
	public static UpdateWebServer updates;
	public static WifiModulePage wifiModule;

	/** Every connection state the app went through since start(). */
	public static final List<ConnectionState.State> states = new CopyOnWriteArrayList<>();
	private static final Observer stateRecorder = (o, state) -> states.add((ConnectionState.State) state);
	/**
	 * Controllers of every page opened since start, oldest first; back takes the last one that is
	 * not finishing as the front page.
	 */
	private static final List<ActivityController<? extends Activity>> pages = new ArrayList<>();
	private static MessageService service;
	private static int startId;

	private TestHost() {
	}

	/** Starts the stand-ins and points the app's settings at them. */
	public static void start() throws Exception {
		states.clear();
		ConnectionState.getInstance().addObserver(stateRecorder);
		// Port 0 lets the server take a free port, which is read back through getBaseUrl and
		// getPort when Setting is filled.
		accounts = new AccountWebServer(0);
		accounts.start();
		// The gateway starts before the account is added, because its id goes into the account and
		// the remote server is built on it.
		gateway = new Gateway();
		gateway.start();
		accounts.addAccount(USER, PASSWORD, EMAIL, gateway.gatewayId());
		remoteServer = new RemoteServer(gateway, 0, accounts::checkLogin);
		remoteServer.start();
		updates = new UpdateWebServer(0);
		updates.start();
		// The Wi-Fi module page is the only server given a fixed port, 80.
		wifiModule = new WifiModulePage(80);
		wifiModule.start();
		Setting.setGatewayBroadcastAddress("127.0.0.1");
		Setting.setGatewayModuleHost("127.0.0.1");
		Setting.setAccountServerBaseUrl(accounts.getBaseUrl());
		Setting.setVersionInfoUrl(updates.versionFileUrl());
		Setting.setRemoteServerIpAddress("127.0.0.1");
		Setting.setRemoteServerPort(remoteServer.getPort());
	}

	/**
	 * Opens a page as Android would: the page in front is paused first, so only one page is
	 * resumed (and listening to the message managers) at a time.
	 */
	public static <T extends Activity> T open(Class<T> page, Intent intent) {
		// The resumed pages are paused before the new one is set up, so the new page is the only
		// one resumed.
		for (ActivityController<? extends Activity> open : pages) {
			if (open.get().isResumed()) {
				open.pause();
			}
		}
		ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
		pages.add(controller);
		return controller.get();
	}

	/** What Android does once pages have finished: they leave, and the page below comes back. */
	public static void back() {
		// The last page that is not finishing becomes the front page. Finishing pages that are
		// still resumed get paused. For example, with [DeviceListPage paused, SwitchConfigPage
		// finishing and resumed], SwitchConfigPage is paused and DeviceListPage is resumed.
		ActivityController<? extends Activity> front = null;
		for (ActivityController<? extends Activity> page : pages) {
			if (!page.get().isFinishing()) {
				front = page;
			} else if (page.get().isResumed()) {
				page.pause();
			}
		}
		if (front != null && !front.get().isResumed()) {
			front.resume();
		}
	}

	public static <T extends Activity> T open(Class<T> page) {
		return open(page, null);
	}

	/** Ends the pages and the app's connection, then the stand-ins. */
	public static void stop() throws Exception {
		// The servers are stopped in the finally block, so a failure while closing pages or the
		// service still frees their ports for the next test.
		try {
			for (ActivityController<? extends Activity> page : pages) {
				page.close();
			}
			pages.clear();
			if (service != null) {
				service.onDestroy();
				service = null;
				// Destroying the service hands shutdown to its threads, so this waits until the
				// connection state shows neither connected nor starting.
				await(() -> !isConnectedOrStarting());
			}
			// ConnectionState is a singleton that outlives the test, so it is reset to UNKNOWN
			// before the next test starts.
			ConnectionState.getInstance().setState(ConnectionState.State.UNKNOWN);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			remoteServer.stop();
			gateway.stop();
			accounts.stop();
			updates.stop();
			wifiModule.stop();
		}
	}

	private static boolean isConnectedOrStarting() {
		ConnectionState.State s = ConnectionState.getInstance().getState();
		// These five states count as a connection that is live or being set up; every other state
		// means it is down.
		return s == ConnectionState.State.STARTING || s == ConnectionState.State.LOCAL_SOCKET_CONNECTED
				|| s == ConnectionState.State.LOCAL_CONNECTED || s == ConnectionState.State.REMOTE_SOCKET_CONNECTED
				|| s == ConnectionState.State.REMOTE_CONNECTED;
	}

	public static void setWifiConnected() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Both the Wi-Fi entry and the active network are set, so the app sees Wi-Fi whichever of
		// the two it queries.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Passes the intents the app started or stopped MessageService with to the one service. */
	public static void serviceHost() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Stops are handled before starts, so a stop followed by a start in the same round
		// destroys the old instance and builds a new one.
		while (app.getNextStoppedService() != null) {
			if (service != null) {
				service.onDestroy();
				service = null;
			}
		}
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			// Intents for any other service are skipped here.
			if (!MessageService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null) {
				// The service is created only once and reused for every later start, until a stop
				// destroys it.
				service = Robolectric.buildService(MessageService.class, intent).create().get();
			}
			// Every onStartCommand gets the next start id, counting up from 1.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/** Hosts the service and idles the main looper until the condition holds (20 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Each round waits 20 ms, so the 20000 ms deadline allows about a thousand rounds. The
		// condition is checked before the deadline, so a condition that becomes true in the last
		// round still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			serviceHost();
			shadowOf(Looper.getMainLooper()).idle();
			// back runs before the condition is checked, so a page that finished in this round has
			// already given way to the page below it.
			back();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app, connection " + ConnectionState.getInstance().getState());
			}
			Thread.sleep(20);
		}
	}

	/** Hosts the service and idles the main looper for a while, for checks that nothing happens. */
	public static void settle(long millis) throws Exception {
		// This has no condition, so it always runs for the whole time; a millis of zero or less
		// returns at once.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			serviceHost();
			shadowOf(Looper.getMainLooper()).idle();
			back();
			Thread.sleep(20);
		}
	}
}
