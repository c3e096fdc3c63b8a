/*
 * Settings hub shown as a grid of seven fixed SettingItems; onItemClick maps each grid position to
 * an action, so item order and case numbers must stay aligned. Logout clears remote auto-login for
 * the current user, sets the connection state to END_BY_USER and stops the message service. It
 * then broadcasts ACTION_LOGOUT locally and opens the login page. Changing registration info first
 * asks for credentials in a dialog. FetchUserInfoTask checks them off the UI thread and, on
 * success, opens the registration modification page with the account and the fetched UserInfo.
 */
package cc.ralnero.smarthome;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cc.ralnero.smarthome.account.AccountInfo;
import cc.ralnero.smarthome.account.AccountMananger;
import cc.ralnero.smarthome.account.UserInfo;
import cc.ralnero.smarthome.adpter.SystemListAdapter;
import cc.ralnero.smarthome.bean.SettingItem;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.task.AsyncTaskResult;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemPage extends BaseActivity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_page);
		initActionbar();

		// List index is the position that onItemClick switches on, for example index 5 "注销" is
		// case 5, which pops up the logout dialog.
		List<SettingItem> items = new ArrayList<SettingItem>();
		items.add(new SettingItem("网关参数配置", R.drawable.setting_ic_gateway_config));
		items.add(new SettingItem("设备列表", R.drawable.setting_ic_device_list));
		items.add(new SettingItem("修改密码", R.drawable.setting_ic_password_change));
		items.add(new SettingItem("修改注册信息", R.drawable.setting_ic_registeration_info_change));
		items.add(new SettingItem("关于", R.drawable.setting_ic_about));
		items.add(new SettingItem("注销", R.drawable.setting_ic_logout));
		items.add(new SettingItem("开关场景设置", R.drawable.setting_ic_switch_scene_config));
		
		GridView gridView = (GridView) findViewById(R.id.settingGrid);
		SystemListAdapter adapter = new SystemListAdapter(this, items);
		gridView.setSelector(R.drawable.gridview_bg);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}

	private void initActionbar() {
		getSupportActionBar().setTitle("系统");
	}
	private void logout() {
		// Auto-login is only switched off in REMOTE mode and only when a username is known; local
		// logins skip straight to the connection reset.
		if (AppContext.getInstace().getLoginMode() == AppContext.LoginMode.REMOTE) {
			LoginInfo info = AppContext.getInstace().getCurrentLoginInfo();
			if (info != null && info.getUsername() != null) {
				Setting.setAutoRemoteLoginEnabled(info.getUsername(), false);
			}
		}
		// END_BY_USER is written after reset, so it is the last state set before the service
		// stops.
		ConnectionState.getInstance().reset();
		ConnectionState.getInstance().setState(ConnectionState.State.END_BY_USER);
		IntentHelper.stopMsgService();
		// Sent through LocalBroadcastManager, so only receivers registered in this process get the
		// logout notice.
		Intent intent = new Intent("cc.ralnero.smarthome.action.ACTION_LOGOUT");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		IntentHelper.goLoginPage(this);
	}
	private void restartToLoginPage() {
		Intent intent = new Intent(SystemPage.this, LoginPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this,
            mPendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 150, mPendingIntent);
        System.exit(0);
	}
	private void goLoginPageClearingTask() {
		Intent intent = new Intent(SystemPage.this, LoginPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
	}
	
	private void popUpLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The negative button's listener is empty; the dialog still closes on click, and nothing
		// else happens.
		builder.setTitle("确定注销？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 6 follow the item order built in onCreate; any other position does
		// nothing.
		switch (position) {
		case 0:
			IntentHelper.goWizardPageWifiAutoLink(this);
			break;
		case 1:
			IntentHelper.goDeviceListPage(this);
			break;
		case 2:
			IntentHelper.goPasswordModificationPage(this);
			break;
		case 3:
			showVerificationDialog();
			break;
		case 4:
			IntentHelper.goAboutPage(this);
			break;
		case 5:
			popUpLogoutDialog();
			break;
		case 6:
			IntentHelper.goLocalSceneSelectionPage(this);
			break;
		default:
			break;
		}
	}
	
	private void showVerificationDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		View view = this.getLayoutInflater().inflate(R.layout.verification_dlg, null);
		final EditText userNameInput = (EditText)view.findViewById(R.id.username);
		// In REMOTE mode with a current login, the username is prefilled and locked, so only the
		// password is typed.
		if (AppContext.getInstace().getLoginMode() == AppContext.LoginMode.REMOTE) {
			LoginInfo info = AppContext.getInstace().getCurrentLoginInfo();
			if (info != null) {
				userNameInput.setText(info.getUsername());
				userNameInput.setEnabled(false);
			}
		}
		final EditText passwordInput = (EditText)view.findViewById(R.id.password);
		builder.setView(view);
		builder.setTitle("修改信息前请验证身份");
		// The buttons get null listeners here, and the positive one is rewired in onShow. That
		// stops the dialog's automatic dismiss, so it stays open when input fails validation.
		builder.setPositiveButton("确定", null);
		builder.setNegativeButton("取消", null);
		final android.app.AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(final DialogInterface shownDialog) {
				// Focus goes to the first editable field, the username when enabled and otherwise
				// the password, and the soft keyboard is raised for it.
				View focusedView = null;
				if (userNameInput.isEnabled()) {
					focusedView = userNameInput;
				} else {
					focusedView = passwordInput;
				}
				focusedView.requestFocus();
		        InputMethodManager mgr = (InputMethodManager) 
		        		getSystemService(INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(focusedView, 0);
				Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String userName = userNameInput.getText().toString();
						String password = passwordInput.getText().toString();
						// The dialog closes only when both checks pass; the fetch task is started
						// before dismissing, and invalid input leaves the dialog open for
						// correction.
						if (UserInputChecker.isValidUsername(SystemPage.this, userName)
							&& UserInputChecker.isValidPassword(SystemPage.this, password)) {
							AccountInfo info = new AccountInfo(userName, password);
							// verify
				    		new FetchUserInfoTask(SystemPage.this).execute(info);
							dialog.dismiss();
						}
					}
				});
			}
		});
		dialog.show();
	}
	/**
	 * doInBackground runs off the UI thread and stores accountInfo so onPostExecute, on the UI
	 * thread, can pass it on. Missing input or an IOException gives code -1. Any server reply
	 * gives code 0: only fetched.code 0 passes fetched.obj as content, and a non-zero fetched.code
	 * adds no content. Example: fetched.code 3 gives code 0 with its detail text; onPostExecute
	 * then only navigates when the content cast to UserInfo is non-null.
	 */
	private class FetchUserInfoTask extends AsyncTask<AccountInfo, Void, AsyncTaskResult> {
		/**
		 * Held for the toast and for starting the next page from onPostExecute.
		 */
		private final SystemPage context;
		private AccountInfo accountInfo;
		public FetchUserInfoTask(SystemPage context) {
			this.context = context;
		}
		@Override
		protected AsyncTaskResult doInBackground(AccountInfo...info) {
			AsyncTaskResult result;
			
			if (info == null || info.length == 0) {
				result = new AsyncTaskResult(-1, "参数错误");
			} else {
				accountInfo = info[0];
				try {
					AccountMananger.Result fetched = AccountMananger.fetchUserInfo(info[0]);
					String detail = AccountMananger.Result.errcodeDetail(fetched.code);
					if (fetched.code == 0) {
						result = new AsyncTaskResult(0, detail, fetched.obj);
					} else {
						result = new AsyncTaskResult(0, detail);
					}
				} catch (IOException e) {
					result = new AsyncTaskResult(-1, "失败，网络超时");
				}
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			// The detail text is shown for every outcome, success or failure, with the same
			// prefix.
			ToastHelper.show(context, "获取用户信息"+result.detail);
			if (result.code == 0) {
				UserInfo userInfo = (UserInfo)result.content;
				if (userInfo != null) {
					IntentHelper.goRegisterModPagePage(context, accountInfo, userInfo);
				}
			}
		}
	}
}
