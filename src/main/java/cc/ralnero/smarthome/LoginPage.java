/*
 * Runs the login screen: it restores the last user's name and any remembered password, lets the
 * user start a remote or local login, and opens other account and server pages. onCreate sets the
 * layout, wires the views in initViews, and starts a background version check when Wi-Fi is up.
 * Logins are started as services through IntentHelper. The page moves on to the home page only
 * when one of the two login-ok broadcasts added in getIntentFilter reaches onBroadcastReceived.
 * initViews must fill the username before onUsernameChanged runs, because the stored password and
 * the checkbox states are all looked up by that name.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;
import cc.ralnero.smarthome.update.AppUpdateService;
import cc.ralnero.smarthome.update.CheckVersionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LoginPage extends BaseActivity
{

	private final static String TAG = LoginPage.class.getSimpleName();
	private EditText usernameInput;
	private ListPopupWindow usernameList;
	private EditText passwordInput;
	private CheckBox rememberPassword;
	private Button remoteLoginTab;
	private Button localLoginTab;
	private TextView register;
	private TextView recoverPassword;
	private ImageView setting;
	private CheckBox autoRemoteLogin;
	/**
	 * Backing list for the username popup, copied once from the remembered-name set in initViews;
	 * popup positions index straight into it, so it must stay in the same order as the adapter's
	 * data.
	 */
	private List<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.login_page_new);
		initViews();
		// The version check runs at startup only on Wi-Fi, while the scheduled check below is
		// registered on every start.
		if (AppContext.getInstace().isWifiConnected())
		{
			// From Honeycomb on, plain execute() queues AsyncTasks on one serial executor, so the
			// thread pool is chosen to keep the check from waiting behind other tasks.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new CheckVersionTask(this, CheckVersionTask.MODE.BACKGROUND_NOTIFY).execute();
			} else {
				new CheckVersionTask(this, CheckVersionTask.MODE.BACKGROUND_NOTIFY).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		AppUpdateService.scheduleVersionCheckTask(this);
	}

	@Override
	protected IntentFilter getIntentFilter()
	{
		// Starts from the base filter so the base activity still receives its own actions.
		IntentFilter intentFilter = super.getIntentFilter();
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_LOCAL_LOGIN_OK");
		intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_REMOTE_LOGIN_OK");
		return intentFilter;
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent)
	{
		// Called first so the base class still handles the actions it registered.
		super.onBroadcastReceived(context, intent);
		String action = intent.getAction();
		if ("cc.ralnero.smarthome.action.ACTION_LOCAL_LOGIN_OK".equals(action))
		{
			// A local login shows a toast before leaving, but a remote login goes home silently;
			// both call finish so Back does not return to this page.
			ToastHelper.show(this, "本地登录成功");
			IntentHelper.goHomePage(this);
			finish();
		}
		else if ("cc.ralnero.smarthome.action.ACTION_REMOTE_LOGIN_OK".equals(action))
		{
			IntentHelper.goHomePage(this);
			finish();
		}
	}

	@Override
	protected boolean isNetworkStatusBarNeeded()
	{
		return false;
	}

	@Override
	protected void initActionBar()
	{
		// The action bar is hidden only below Honeycomb; on newer versions it is left as the theme
		// sets it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			if (getSupportActionBar() != null)
				getSupportActionBar().hide();
		}
	}

	void initViews()
	{
		usernameInput = ((EditText) findViewById(R.id.usernameInput));
		usernameInput.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean ret = true;
				// Element 2 of getCompoundDrawables is the right-hand drawable, so a tap-up in the
				// rightmost strip as wide as that icon opens the popup. For example, with a 600 px
				// field and a 48 px icon, any x of 552 or more shows the list and consumes the
				// event. Any other touch returns false so normal editing goes on.
				if(event.getAction() == MotionEvent.ACTION_UP && (event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[2].getBounds().width()))) {
					usernameList.show();
				} else {
					ret = false;
				}
				return ret;
			}
		});
		// Consuming the long click blocks the text selection and paste menu on this field; the
		// password field does the same below.
		usernameInput.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
		usernameList = new ListPopupWindow(this);
		list = new ArrayList<String>();
		// The popup lists names in whatever order this set iterates.
		Set<String> set = Setting.getRememberedUserNameSet();
		list.addAll(set);
		usernameList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		usernameList.setAnchorView(usernameInput);
		usernameList.setModal(true);
		usernameList
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
					{
						String username = list.get(position);
						usernameInput.setText(username);
						usernameList.dismiss();
						// Reloads the stored password and auto-login state for the picked name.
						onUsernameChanged();
					}
				});
		passwordInput = ((EditText) findViewById(R.id.passwordInput));
		rememberPassword = ((CheckBox) findViewById(R.id.rememberPassword));
		rememberPassword
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Unchecking clears the stored password for the current name and is
						// skipped when the name is empty. Checking stores nothing here; the remote
						// tab records the name when a login is started.
						if (!isChecked)
						{
							String username = usernameInput.getText().toString();
							if (username != null && username.length() != 0)
								Setting.setRememberedPassword(username, null);
						}
					}
				});
		passwordInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean ret = false;
				// The keyboard's send action goes through the remote tab's click handler, so it
				// runs the same checks as a tap. remoteLoginTab is assigned further down, but
				// before any editor action can arrive.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					remoteLoginTab.performClick();
					ret = true;
				}
				return ret;
			}});
		passwordInput.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
		remoteLoginTab = ((Button) findViewById(R.id.tab_remote));
		remoteLoginTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tab is highlighted before any check, so it turns blue even when the login is
				// refused.
				toggleTabBackground(true);
				//check if server ip address is set
				String remoteServerIpAddress = Setting.getRemoteServerIpAddress();
				int remoteServerPort = Setting.getRemoteServerPort();
				// An empty address or a port of -1 counts as an unconfigured server, and the login
				// stops here with a toast.
				if ("".equals(remoteServerIpAddress) || remoteServerPort == -1)
				{
					ToastHelper.show(LoginPage.this, "远程登录前请设置服务器IP地址与端口号");
					return;
				}
				LoginInfo userInputLoginInfo = checkLoginInfo();
				if (userInputLoginInfo != null)
				{
					// Only the username is handed to Setting here; this method writes no password.
					if (rememberPassword.isChecked())
					{
						String userName = userInputLoginInfo.getUsername();
						Setting.setUsernameWhichNeedRememberPassword(userName);
					}
					// Remote login accepts any network connection, while local login below
					// requires Wi-Fi. Navigation happens only in onBroadcastReceived, not here.
					if (AppContext.getInstace().isOnline())
						IntentHelper.startRemoteService(userInputLoginInfo);
					else
						ToastHelper.show(LoginPage.this,
								"请检查2G/3G/4G/WiFi是否已正确连接");
				}
			}
		});
		localLoginTab = ((Button) findViewById(R.id.tab_local));
		localLoginTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				toggleTabBackground(false);
				if (AppContext.getInstace().isWifiConnected())
					IntentHelper.startLocalService();
				else
				    ToastHelper.show(LoginPage.this, "请检查WiFi是否已正确连接");
			}
		});
		register = ((TextView) findViewById(R.id.register));
		register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				IntentHelper.goRegisterPage(LoginPage.this);
			}
		});
		recoverPassword = ((TextView) findViewById(R.id.recover));
		recoverPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				IntentHelper.goPasswordRecoveryPage(LoginPage.this);
			}
		});
		setting = ((ImageView) findViewById(R.id.setting));
		setting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				IntentHelper.goServerSettingPage(LoginPage.this);
			}
		});
		autoRemoteLogin = ((CheckBox) findViewById(R.id.autoLogin));
		// At this point the field still holds its layout text, because the last username is
		// restored only below. onUsernameChanged then overwrites this checkbox state.
		String username = usernameInput.getText().toString();
		boolean isAutoRemoteLoginEnabled = Setting.isAutoRemoteLoginEnabled(username);
		// Set before the listener is attached, so this initial value is not written back to
		// Setting.
		autoRemoteLogin.setChecked(isAutoRemoteLoginEnabled);
		autoRemoteLogin
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked)
					{
						String userName = usernameInput.getText().toString();
						Setting.setAutoRemoteLoginEnabled(userName, isChecked);
					}
				});
		String lastUserName = Setting.getLastUserName();
		if(lastUserName != null){
			usernameInput.setText(lastUserName);
		}
		onUsernameChanged();
		// Auto-login fires only when the restored user has a stored password and auto-login turned
		// on. It calls performClick, so the server and input checks still apply.
		if(autoRemoteLogin.isChecked() && rememberPassword.isChecked()){
			remoteLoginTab.performClick();
		}
	}

	/**
	 * A non-null stored password checks the box and fills the field; null unchecks it and clears
	 * the field. Calling setChecked here also fires the checkbox listeners. Unchecking clears the
	 * password for this name, which is already null. The auto-login listener writes the same value
	 * back to Setting.
	 */
	private void onUsernameChanged()
	{
		String username = usernameInput.getText().toString();
		String password = Setting.getRememberedPassword(username);
		if(password != null){
			rememberPassword.setChecked(true);
			passwordInput.setText(password);
		}else{
			rememberPassword.setChecked(false);
			passwordInput.setText("");
		}
		autoRemoteLogin.setChecked(Setting.isAutoRemoteLoginEnabled(username));
	}

	/**
	 * Both fields are trimmed, so leading or trailing spaces in a password are dropped. The method
	 * returns null when either check fails, and the caller then stops.
	 */
	private LoginInfo checkLoginInfo()
	{
		LoginInfo loginInfo = null;
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		if (UserInputChecker.isValidUsername(this, username)
				&& UserInputChecker.isValidPassword(this, password))
			loginInfo = new LoginInfo(username, password);
		return loginInfo;
	}

	/**
	 * The selected tab gets the blue background and the other one grey.
	 */
	private void toggleTabBackground(boolean isRemote)
	{
		if (isRemote)
		{
			remoteLoginTab.setBackgroundResource(R.drawable.tab_blue_bg);
			localLoginTab.setBackgroundResource(R.drawable.tab_grey_bg);
		}
		else
		{
			remoteLoginTab.setBackgroundResource(R.drawable.tab_grey_bg);
			localLoginTab.setBackgroundResource(R.drawable.tab_blue_bg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key is consumed so no options menu opens; all other keys go to the superclass.
		boolean consume = false;
		/*禁用菜单键*/
		if (keyCode == KeyEvent.KEYCODE_MENU)
			consume = true;
		else
			consume = super.onKeyDown(keyCode, event);
		return consume;
	}
}
