/*
 * Main screen: a ring-shaped menu whose artwork is an ImageView, with a LoopMenuButton overlay
 * that reports which sector is under the finger. onTouch follows press, move and release, swaps in
 * the matching pressed image, and opens a page only when the finger lifts in the sector last
 * recorded as pressed. A new-version bar is shown whenever Setting reports an update, checked at
 * creation, on resume and on any preference change. Back must be pressed twice within two seconds
 * to leave, which also stops the message service and marks the connection as ended by the user.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.LogHelper;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.update.CheckVersionTask;

/**
 * 主界面.
 *
 */
public class HomePage extends BaseActivity implements View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = HomePage.class.getSimpleName();
	private ImageView loopMenuSurface;
	private LoopMenuButton loopMenuTouchPad;
	private View newVersionBar;
	/**
	 * Double-back window in milliseconds. touchTime starts at 0, so the first back press always
	 * falls outside the window and only shows the hint.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;

	@Override
	protected void onResume() {
		super.onResume();
		// The bar is only ever made visible in this class, never hidden again, so once shown it
		// stays until the activity is recreated.
		if (Setting.isNewVersionAvaiable())
			newVersionBar.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);
		initActionBar();
		initViews();
		// Must run before the listener is registered, because onSharedPreferenceChanged
		// dereferences newVersionBar and would throw if it were still null.
		initNewVersionBar();
		Setting.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelper.i(TAG, "onDestroy");
		// Pairs with the registration in onCreate so that preference changes stop reaching this
		// activity once it is destroyed.
		Setting.getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void initActionBar(){
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER);
		View homepage_actionbar = LayoutInflater.from(this).inflate(R.layout.homepage_actionbar, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(homepage_actionbar, params);
		// Passing DISPLAY_SHOW_CUSTOM on its own clears the other display flags, so the default
		// title and home icon are hidden and only the inflated view, stretched to fill the bar,
		// appears.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void initViews() {
		loopMenuSurface = (ImageView) findViewById(R.id.loopMenuSurface);
		loopMenuSurface.setImageResource(R.drawable.loop_menu_normal);
		loopMenuTouchPad = (LoopMenuButton) findViewById(R.id.loopMenuTouchPad);
		loopMenuTouchPad.setOnTouchListener(this);
	}
	private void initNewVersionBar(){
		newVersionBar = findViewById(R.id.nwNewVersionBar);
		TextView newVersionHint = (TextView) findViewById(R.id.nwHint);
		newVersionHint.setText("发现新版本");
		Button newVersionDownload = (Button) findViewById(R.id.nwDownload);
		newVersionDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CheckVersionTask(HomePage.this, CheckVersionTask.MODE.BACKGROUND_DOWNLOAD).execute();
			}
		});
		if (Setting.isNewVersionAvaiable())
			newVersionBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Any sector not listed, INVALID included, leaves the current image unchanged.
	 */
	private void setSurfaceImage(ImageView loopMenuSurface,
			LoopMenuButton.Sector s) {
		 if (s == LoopMenuButton.Sector.LIGHT) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_light_pressed);
		} else if (s == LoopMenuButton.Sector.SCENE) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_scene_pressed);
		} else if (s == LoopMenuButton.Sector.AREA) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_area_pressed);
		} else if (s == LoopMenuButton.Sector.UTILITY) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_utility_pressed);
		} else if (s == LoopMenuButton.Sector.SYSTEM) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_system_pressed);
		} else if (s == LoopMenuButton.Sector.INFO) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_info_pressed);
		} else if (s == LoopMenuButton.Sector.MONITOR) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_monitor_pressed);
		} else if (s == LoopMenuButton.Sector.SHORTCUT) {
			 loopMenuSurface.setImageResource(R.drawable.loop_menu_shortcut_pressed);
		}
	}

	private void onSectorClicked(LoopMenuButton.Sector s) {
		if (s == LoopMenuButton.Sector.LIGHT) {
			IntentHelper.goContainerPage(HomePage.this, ContainerPage.FRAGMENT_LIGHT);
		} else if (s == LoopMenuButton.Sector.SCENE) {
			IntentHelper.goContainerPage(HomePage.this, ContainerPage.FRAGMENT_SCENE);
		} else if (s == LoopMenuButton.Sector.AREA) {
			IntentHelper.goContainerPage(HomePage.this, ContainerPage.FRAGMENT_AREA);
		} else if (s == LoopMenuButton.Sector.UTILITY) {
			IntentHelper.goUtilityPage(HomePage.this);
		} else if (s == LoopMenuButton.Sector.SYSTEM) {
			IntentHelper.goSystemPage(HomePage.this);
		} else if (s == LoopMenuButton.Sector.INFO) {
			Intent intent = new Intent(this,InfoPage.class);
			startActivity(intent);
		} else if (s == LoopMenuButton.Sector.MONITOR) {
			// MONITOR and SHORTCUT open nothing and only show a not-supported toast.
			ToastHelper.show(HomePage.this, "暂不支持此功能");
		} else if (s == LoopMenuButton.Sector.SHORTCUT) {
			ToastHelper.show(HomePage.this, "暂不支持此功能");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The sector is read once, before the action switch, and every branch below compares
		// against this value.
		LoopMenuButton.Sector s = loopMenuTouchPad.getTouchedSector();
		boolean retVal = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			loopMenuTouchPad.setLastPressedSector(s);
			setSurfaceImage(loopMenuSurface, s);
			break;
		// Example: press on LIGHT, drag off the ring, and lastPressed becomes INVALID with the
		// normal image shown. Dragging back onto LIGHT does not restore it, because the check
		// below skips updates once lastPressed is INVALID, so the gesture is effectively
		// cancelled.
		case MotionEvent.ACTION_MOVE:
			if (s == LoopMenuButton.Sector.INVALID) {
				loopMenuTouchPad.setLastPressedSector(s);
				loopMenuSurface.setImageResource(R.drawable.loop_menu_normal);
				retVal = true;
				break;
			}
			// While the press stays on the ring, lastPressed follows the finger. Pressing LIGHT
			// and sliding to SCENE therefore makes SCENE the sector that a release can open.
			if (loopMenuTouchPad.getLastPressesSector() != LoopMenuButton.Sector.INVALID) {
				loopMenuTouchPad.setLastPressedSector(s);
				setSurfaceImage(loopMenuSurface, s);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The normal image is restored on every release, whether or not a page is opened.
			loopMenuSurface.setImageResource(R.drawable.loop_menu_normal);
			if (s == LoopMenuButton.Sector.INVALID) {
				retVal = true;
				break;
			}
			// A click fires only when the release sector equals the last recorded press. After a
			// cancelled drag, lastPressed is INVALID, so releasing on a real sector matches
			// nothing and falls through with false.
			if (s != LoopMenuButton.Sector.INVALID
					&& s == loopMenuTouchPad.getLastPressesSector()) {
				onSectorClicked(s);
				retVal = true;
				break;
			}
			break;
		}
		// True only for an off-ring move, an off-ring release, or a completed click. In every
		// other case false is returned, so the LoopMenuButton's own touch handling also receives
		// the event.
		return retVal;
	}
	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		// Example: a press at 10000 ms with touchTime 0 gives a gap of 10000, so the hint is shown
		// and touchTime becomes 10000. A second press at 11500 gives a gap of 1500, which is under
		// 2000, so the app exits. A press at 12500 instead would show the hint again.
		if ((currentTime - touchTime) >= waitTime) {
			ToastHelper.show(HomePage.this, "再按一次退出");
			touchTime = currentTime;
		} else {
			finish();
			boolean stopped = IntentHelper.stopMsgService();
			// The state is set after reset, so END_BY_USER is the last value written and the end
			// reason is recorded.
			ConnectionState.getInstance().reset();
			ConnectionState.getInstance().setState(ConnectionState.State.END_BY_USER);
			LogHelper.i(TAG, "stopMsgService" + stopped);
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The changed key is ignored, so any preference change triggers a fresh version check.
		if (Setting.isNewVersionAvaiable()) {
			newVersionBar.setVisibility(View.VISIBLE);
		}
	}

	private void jumpToCameraApp() {
		String pack = "cc.ralnero.camera";
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher entry; in that case the user is asked to install the monitoring client instead.
		Intent LaunchIntent = getPackageManager()
				.getLaunchIntentForPackage(pack);
		if (LaunchIntent != null) {
			startActivity(LaunchIntent);
		} else {
			ToastHelper.show(HomePage.this, "请安装iNod监控客户端");
		}
	}

}
