/*
 * A wizard step that collects the gateway's network settings (SSID, encryption, password, dynamic
 * or static IP fields), validates them into a WifiConfig and sends them to the gateway in the
 * background. getGatewayMode reads intent extras into wireless, gwServer, gwMode and the server
 * address, and these decide which field groups are shown and how getDefaultBuilder presets the
 * builder. Spinner selections then show or hide the password and static-IP groups. Pressing the
 * button runs buildWifiConfig, and if it returns a config, a ConfigTask first sends the
 * gateway-state message and waits for a matching success reply, then calls WifiConfig.doConfig.
 * Its result code returns to onAsyncTaskResult, which shows either the final dialog or a retry
 * hint.
 */
package cc.ralnero.smarthome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cc.ralnero.smarthome.communication.ConnectionManager;
import cc.ralnero.smarthome.protocol.base.OverLimitationOfLengthException;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlGtyMode;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlGtyServer;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLoginMode;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlOpResult;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;
import cc.ralnero.smarthome.tool.Constants;
import cc.ralnero.smarthome.tool.PatternsUtils;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.wifi.WifiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 配置向导 WIFI参数配置页面.
 * <p>
 * 包含无线路由器WIFI配置界面，参数包括:网络SSID，加密类型，密码，
 * IP获取方式（静态/动态），IP地址，子网掩码，网关地址，首选DNS服务器地址，
 * 备选DNS服务器地址
 * </p>
 */
public class WizardPageWifiConfig extends BaseActivity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Set from the EXTRA_ISWIRELESS extra; when true, the SSID, security and password groups are
	 * shown and the builder starts in NetMode.WIRELESS.
	 */
	private boolean wireless;

	private ActionBar mActionBar;

	private View divider;
	private View ssidGroup;
	private View secGroup;
	private View passGroup;
	private View ipAddrGroup;
	private View maskGroup;
	private View gatewayGroup;
	private View prmDnsGroup;
	private View secDnsGroup;
	private Spinner encSpinner;

	private Spinner ipTypeSpinner;

	private EditText ssidEditText;
	private EditText passEditText;
	private EditText ipAddrEditText;
	private EditText maskEditText;
	private EditText gatewayEditText;
	private EditText prmDnsEditText;
	private EditText secDnsEditText;

	/**
	 * Field titles are reused to build validation messages, e.g. TITLE_SSID + "不能为空" or
	 * "\"x\"不是有效的" + TITLE_IP_ADDR.
	 */
	private final String TITLE_SSID = "网络SSID";
	private final String TITLE_PASSWORD = "密码";
	private final String TITLE_IP_ADDR = "IP地址";
	private final String TITLE_MASK = "子网掩码";
	private final String TITLE_GATEWAY = "网关地址";
	private final String TITLE_PRM_DNS = "首选DNS服务器地址";
	private final String TITLE_SEC_DNS = "备选DNS服务器地址";
	/** 操作结果显示部分区域 */
	private TextView hint;
	private TextView title;
	private Button nextStep;

	/** 网关的网络模式（有线/无线） */
	private static CliPtlGtyMode gwMode;
	/** 网关和服务器是否连接的状态 */
	private static CliPtlGtyServer gwServer;

	/**
	 * Filled only when EXTRA_IF_CONNECT_TO_SERVER is true; the port stays -1 if that extra is
	 * absent.
	 */
	private String serverIp;
	private int serverPort = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_page_wifi_config);

		// Must run before the title and visibility code below, because both read gwServer and
		// wireless, which it sets.
		getGatewayMode();
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("配置向导");

		title = (TextView) findViewById(R.id.title);
		// Without a server connection this page is step 3; with one, step 4.
		if (gwServer == CliPtlGtyServer.NO_CONNECTION)
			title.setText("步骤3");
		else
			title.setText("步骤4");

		hint = (TextView) findViewById(R.id.hint);
		hint.setText("提示：请填写您的家庭无线路由器配置参数");

		ssidGroup = findViewById(R.id.ssidGroup);
		secGroup = findViewById(R.id.secGroup);
		passGroup = findViewById(R.id.passGroup);
		ipAddrGroup = findViewById(R.id.ipAddrGroup);
		maskGroup = findViewById(R.id.maskGroup);
		gatewayGroup = findViewById(R.id.gatewayGroup);
		prmDnsGroup = findViewById(R.id.prmDnsGroup);
		secDnsGroup = findViewById(R.id.secDnsGroup);
		divider = findViewById(R.id.divider);

		ssidEditText = (EditText) findViewById(R.id.ssidEditText);

		encSpinner = (Spinner) findViewById(R.id.secSpinner);
		ArrayAdapter<CharSequence> encAdapter = ArrayAdapter.createFromResource(this,
				R.array.wifi_security_types, R.layout.spinner_item);
		encAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		encSpinner.setAdapter(encAdapter);
		encSpinner.setPrompt("请选择加密类型");
		encSpinner.setOnItemSelectedListener(this);

		ipTypeSpinner = (Spinner) findViewById(R.id.ipTypeSpinner);
		ArrayAdapter<CharSequence> ipTypeAdapter = ArrayAdapter.createFromResource(this,
				R.array.ip_address_types, R.layout.spinner_item);
		ipTypeAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		ipTypeSpinner.setAdapter(ipTypeAdapter);
		ipTypeSpinner.setPrompt("请选择IP地址类型");
		// passEditText is looked up only in onItemSelected for encSpinner, so it relies on the
		// listener being called for the spinner's initial selection.
		ipTypeSpinner.setOnItemSelectedListener(this);

		ipAddrEditText = (EditText) findViewById(R.id.ipAddrEditText);
		maskEditText = (EditText) findViewById(R.id.maskEditText);
		gatewayEditText = (EditText) findViewById(R.id.gatewayEditText);
		prmDnsEditText = (EditText) findViewById(R.id.prmDnsEditText);
		secDnsEditText = (EditText) findViewById(R.id.secDnsEditText);

		nextStep = (Button) findViewById(R.id.nextStep);
		nextStep.setText("完成");
		nextStep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// buildWifiConfig shows its own message and returns null on any invalid field, so
				// no task starts then.
				WifiConfig config = buildWifiConfig();
				if (config != null) {
					// A new task is made on each click because an AsyncTask instance can execute
					// only once; this also lets the "重试" label reuse the same handler.
					new ConfigTask(WizardPageWifiConfig.this).execute(config);
				}
			}
		});

		// Wired mode hides the SSID, security, password and divider views together.
		if (wireless)
			setWirelessItemsVisibility(View.VISIBLE);
		else
			setWirelessItemsVisibility(View.GONE);
	}

	/**
	 * 通过Intent得到网关的工作模式
	 */
	private void getGatewayMode() {
		// With a null intent, none of the fields change, so the static gwMode and gwServer keep
		// whatever values they already hold.
		Intent intent = getIntent();
		if (intent != null) {
			boolean doConnectToServer = intent.getBooleanExtra(
					"cc.ralnero.smarthome.EXTRA_IF_CONNECT_TO_SERVER", false);
			if (doConnectToServer) {
				gwServer = CliPtlGtyServer.CONNECTION;
				serverIp = intent
						.getStringExtra("cc.ralnero.smarthome.EXTRA_SERVER_IP");
				serverPort = intent.getIntExtra(
						"cc.ralnero.smarthome.EXTRA_SERVER_PORT", -1);
			} else
				gwServer = CliPtlGtyServer.NO_CONNECTION;

			wireless = intent.getBooleanExtra(
					"cc.ralnero.smarthome.EXTRA_ISWIRELESS", false);
			if (wireless)
				gwMode = CliPtlGtyMode.WIREDLESS;
			else
				gwMode = CliPtlGtyMode.WIRED;
		}
	}

	/** 获得默认的参数配置 */
	private WifiConfig.WifiConfigBuilder getDefaultBuilder() {
		WifiConfig.WifiConfigBuilder builder = null;
		if (wireless)
			builder = new WifiConfig.WifiConfigBuilder(
					WifiConfig.NetMode.WIRELESS);
		else
			builder = new WifiConfig.WifiConfigBuilder(WifiConfig.NetMode.WIRED);

		// With a server connection, the gateway is preset as a TCP client of serverIp:serverPort.
		// In both branches, the c2 channel is a TCP server on Constants.DEFAULT_LOCAL_SERVER_PORT.
		if (gwServer == CliPtlGtyServer.CONNECTION) {
			builder.mode(WifiConfig.Mode.CLIENT).remotePro(
					WifiConfig.RemotePro.TCP);
			builder.remoteIp(serverIp).remotePort(serverPort);
			builder.c2Mode(WifiConfig.C2_Mode.SERVER)
					.c2Protocol(WifiConfig.C2_Protocol.TCP).c2Port(Constants.DEFAULT_LOCAL_SERVER_PORT);
		} else {
			builder.c2Mode(WifiConfig.C2_Mode.SERVER)
					.c2Protocol(WifiConfig.C2_Protocol.TCP).c2Port(Constants.DEFAULT_LOCAL_SERVER_PORT);
		}
		return builder;
	}

	/** 根据对于静态IP的选择状态设置相关组件的可视状态 */
	private void setStaticIpItemsVisibility(int mode) {
		// Each group's visibility is changed only when it differs from the requested mode.
		if (ipAddrGroup.getVisibility() != mode)
			ipAddrGroup.setVisibility(mode);
		if (maskGroup.getVisibility() != mode)
			maskGroup.setVisibility(mode);
		if (gatewayGroup.getVisibility() != mode)
			gatewayGroup.setVisibility(mode);
		if (prmDnsGroup.getVisibility() != mode)
			prmDnsGroup.setVisibility(mode);
		if (secDnsGroup.getVisibility() != mode)
			secDnsGroup.setVisibility(mode);
	}

	private void setSecItemsVisibility(int mode) {
		if (passGroup.getVisibility() != mode)
			passGroup.setVisibility(mode);
	}

	/**
	 * Unlike the other setters, this sets all four views unconditionally, so passGroup is shown
	 * here and later hidden if the encryption spinner sits at position 0.
	 */
	private void setWirelessItemsVisibility(int mode) {
		ssidGroup.setVisibility(mode);
		secGroup.setVisibility(mode);
		passGroup.setVisibility(mode);
		divider.setVisibility(mode);
	}

	/**
	 * 构造WifiConfig类
	 * 
	 * @return 依照用户设置，构造WifiConfig类，依构造过程中是否出现异常确定是否成功，null表示构造类失败。
	 */
	private WifiConfig buildWifiConfig() {
		WifiConfig config = null;

		WifiConfig.WifiConfigBuilder builder = getDefaultBuilder();

		/** 无线模式下设置SSID、密码及加密类型 */
		if (wireless) {
			if (builder == null) {
				ToastHelper.show(this, "无效的默认参数，请退出");
				return config;
			}
			// 设置SSID
			String ssid = ssidEditText.getText().toString().trim();
			if (ssid.length() == 0) {
				ToastHelper.show(this, TITLE_SSID + "不能为空");
				return config;
			}
			builder.ssid(ssid);
			// 设置密码
			if (encSpinner.getSelectedItemPosition() != 0) {
				String password = passEditText.getText().toString().trim();
				if (password.length() == 0) {
					ToastHelper.show(this, TITLE_PASSWORD + "不能为空");
					return config;
				}
				builder.password(password);
			}
			// 设置加密类型
			switch (encSpinner.getSelectedItemPosition()) {
			case 0:
				builder.encryptType(WifiConfig.EncryptType.NONE);
				break;
			case 1:
				builder.encryptType(WifiConfig.EncryptType.WEP);
				break;
			case 2:
				builder.encryptType(WifiConfig.EncryptType.WPA_TKIP);
				break;
			case 3:
				builder.encryptType(WifiConfig.EncryptType.WPA_AES);
				break;
			case 4:
				builder.encryptType(WifiConfig.EncryptType.WPA2_TKIP);
				break;
			case 5:
				builder.encryptType(WifiConfig.EncryptType.WPA2_AES);
				break;
			case 6:
				builder.encryptType(WifiConfig.EncryptType.WPA_WPA2_TKIP);
				break;
			case 7:
				builder.encryptType(WifiConfig.EncryptType.WPA_WPA2_AES);
				break;
			default:
				break;
			}
		}
		/** IP地址类型 */
		if (ipTypeSpinner.getSelectedItemPosition() != 0) {
			builder.ipType(WifiConfig.IpType.STATIC);
			String ipAddr = ipAddrEditText.getText().toString().trim();
			if (ipAddr.length() == 0) {
				ToastHelper.show(this, TITLE_IP_ADDR + "不能为空");
				return config;
			}
			if (!PatternsUtils.matchIpAddr(ipAddr)) {
				ToastHelper.show(this, "\"" + ipAddr + "\"" + "不是有效的"
						+ TITLE_IP_ADDR);
				return config;
			}
			builder.ipAddr(ipAddr);

			String netmask = maskEditText.getText().toString().trim();
			if (netmask.length() == 0) {
				ToastHelper.show(this, TITLE_MASK + "不能为空");
				return config;
			}
			if (!PatternsUtils.matchNetmask(netmask)) {
				ToastHelper.show(this, "\"" + netmask + "\"" + "不是有效的"
						+ TITLE_MASK);
				return config;
			}
			builder.netmask(netmask);

			String gateway = gatewayEditText.getText().toString().trim();
			if (gateway.length() == 0) {
				ToastHelper.show(this, TITLE_GATEWAY + "不能为空");
				return config;
			}
			if (!PatternsUtils.matchIpAddr(gateway)) {
				ToastHelper.show(this, "\"" + gateway + "\"" + "不是有效的"
						+ TITLE_GATEWAY);
				return config;
			}
			builder.gateway(gateway);

			String prmDns = prmDnsEditText.getText().toString().trim();
			if (prmDns.length() == 0) {
				ToastHelper.show(this, TITLE_PRM_DNS + "不能为空");
				return config;
			}
			// DNS errors are reported by clearing the field and putting the message in its hint,
			// not by a toast as the other fields do.
			if (!PatternsUtils.matchDnsAddr(prmDns)) {
				prmDnsEditText.setText("");
				prmDnsEditText.setHint("\"" + prmDns + "\"" + "不是有效的"
						+ TITLE_PRM_DNS);
				return config;
			}
			builder.prmDns(prmDns);

			String secDns = secDnsEditText.getText().toString().trim();
			// The secondary DNS is optional: an empty entry is skipped, and only non-empty text is
			// validated.
			if (secDns.length() != 0) {
				if (!PatternsUtils.matchDnsAddr(secDns)) {
					secDnsEditText.setText("");
					secDnsEditText.setHint("\"" + secDns + "\"" + "不是有效的"
							+ TITLE_SEC_DNS);
					return config;
				}
				builder.secDns(secDns);
			}
		} else
			builder.ipType(WifiConfig.IpType.DYNAMIC);

		config = builder.build();
		return config;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == encSpinner) {
			// Fetched here rather than in onCreate; buildWifiConfig reads it only when a non-zero
			// encryption position was selected, which happens after this has run.
			passEditText = (EditText) findViewById(R.id.passEditText);
			switch (position) {
			case 0:
				setSecItemsVisibility(View.GONE);
				break;
			default:
				setSecItemsVisibility(View.VISIBLE);
				break;
			}
		}
		if (parent == ipTypeSpinner) {
			// Positions other than 0 and 1 leave the static-IP groups as they are.
			switch (position) {
			case 0:
				setStaticIpItemsVisibility(View.GONE);
				break;
			case 1:
				setStaticIpItemsVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}

	/**
	 * A static nested task that keeps a reference to the activity for its dialog and result
	 * callback. gwMode and gwServer are read from the static fields of the outer class.
	 */
	static class ConfigTask extends AsyncTask<WifiConfig, Integer, Integer> {
		/** 任务开始时间（纳秒） */
		private long timeStamp;
		/** 整个阶段超时时间（毫秒） */
		private long totalTimeoutInMills = DEFAULT_TOTOAL_TIMEOUT;
		/** HTTP请求正在等待的返回结果 */
		private static final int PGS_HTTP_REQUEST = 0x01;
		/** 允许的时间消耗 */
		private static final long DEFAULT_TOTOAL_TIMEOUT = 5000;
		/** 已被用户取消 */
		volatile boolean isCancelled = false;
		/** 任务结束，返回执行结果 */
		public static final int RESULT_SUCCESS = 0x01;
		public static final int RESULT_FAILED = 0x02;
		public static final int RESULT_INVALID_PARAMS = 0x03;
		public static final int RESULT_CANCELLED_BY_USER = 0x04;
		public static final int RESULT_GENERAL_TIMEOUT = 0x05;

		private WizardPageWifiConfig context;
		/** 进度对话框 */
		private ProgressDialog pgsDlg;

		public ConfigTask(WizardPageWifiConfig context) {
			this.context = context;
			pgsDlg = new ProgressDialog(context);
			pgsDlg.setCancelable(true);
			// Cancelling the progress dialog only raises the flag; the loop notices it before its
			// next read, not during a read that is blocking.
			pgsDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isCancelled = true;
				}
			});
		}

		/**
		 * 发送配置代码
		 * 
		 * @param skTimeout
		 *            Socket超时（ms）
		 * @return 配置结果代码
		 */
		private int config(int skTimeout, CliPtlGtyMode gwMode,
				CliPtlGtyServer gwServer) {
			try {
				// Returns RESULT_INVALID_PARAMS when the static mode fields were never set.
				if (gwMode == null || gwServer == null)
					return RESULT_INVALID_PARAMS;

				Socket sk = ConnectionManager.getInstance()
						.initGatewwaySocket(1000, skTimeout);
				InputStream in = sk.getInputStream();
				OutputStream out = sk.getOutputStream();

				CliPtlMsg sPM = CliPtlMsg.createConfigGatewayState(gwMode,
						gwServer);
				sPM.writeTo(out);

				// Replies are read until one matches the sent message and reports
				// CliPtlOpResult.SUCCESS. Other replies are skipped, and the timeout is checked
				// only before each read.
				while (!isCancelled) {
					if (isTimeout())
						return RESULT_GENERAL_TIMEOUT;

					CliPtlMsg rPM = CliPtlMsg.parseFrom(in);
					try {
						if (sPM.match(rPM)
								&& rPM.getResult() == CliPtlOpResult.SUCCESS) {
							return RESULT_SUCCESS;
						}
					} catch (CliPtlUndefinedCodeException e) {
					}
				}
				return RESULT_CANCELLED_BY_USER;
			} catch (IOException e) {
			} catch (OverLimitationOfLengthException e) {
				e.printStackTrace();
			}
			return RESULT_FAILED;
		}

		private boolean isTimeout() {
			// The millisecond budget is scaled by Constants.MILL_TO_NANO so it can be compared
			// with the System.nanoTime difference.
			long elapse = System.nanoTime() - timeStamp;
			if (elapse > totalTimeoutInMills * Constants.MILL_TO_NANO)
				return true;
			else
				return false;
		}

		@Override
		protected Integer doInBackground(WifiConfig... params) {
			// Publishing progress makes onProgressUpdate show the dialog on the UI thread before
			// any network work.
			publishProgress(PGS_HTTP_REQUEST);
			// Puts CliPtlMsg in local login mode before config creates the gateway-state message.
			CliPtlMsg.setMode(CliPtlLoginMode.LOCAL);
			int state;
			timeStamp = System.nanoTime();
			// Two phases: the gateway state is set first with a 3000 ms socket timeout, and only
			// if that succeeds is params[0], the config built on click, sent through
			// WifiConfig.doConfig.
			state = config(3000, gwMode, gwServer);
			if (state != RESULT_SUCCESS)
				return state;

			if (WifiConfig.doConfig(params[0]))
				state = RESULT_SUCCESS;
			else
				state = RESULT_FAILED;
			return state;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is dismissed only if it is showing.
			if (pgsDlg.isShowing()) {
				pgsDlg.dismiss();
			}
			context.onAsyncTaskResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only PGS_HTTP_REQUEST is handled; it shows the dialog with a "please wait" message.
			switch (values[0]) {
			case PGS_HTTP_REQUEST:
				pgsDlg.show();
				pgsDlg.setMessage("配置中，请稍后..");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every code other than RESULT_SUCCESS (failed, timeout, cancelled, invalid params) gives the
	 * same hint and relabels the button to "重试".
	 */
	private void onAsyncTaskResult(int result) {
		if (result == ConfigTask.RESULT_SUCCESS) {
			showFinalDialog();
		} else {
			hint.setText("提示：配置失败，请检查网络");
			nextStep.setText("重试");
		}
	}

	private void showFinalDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("配置成功");
		dlg.setMessage("iNode智能网关将自动重启，请等待半分钟左右再尝试访问iNod家庭智能感知系统。");
		// Finishing the activity is tied to cancel, so a back press and the positive button both
		// end up here.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling rather than dismissing routes the button through the cancel listener
				// above, which finishes the activity.
				dialog.cancel();
			}
		});
		dlg.show();
	}
}
