/*
 * Runs step 3 of the setup wizard, which configures the gateway as an access point. The page reads
 * an SSID and an encryption choice, and the encryption spinner shows or hides the password group.
 * buildWifiConfig validates the input and adds fixed DHCP and C2 defaults to the WifiConfig. A
 * ConfigTask then does the work in the background: it sends a gateway-state message over the
 * gateway socket, waits within a total time budget for a matching SUCCESS reply, and only then
 * calls WifiConfig.doConfig. The result comes back on the UI thread to onAsyncTaskResult, which
 * shows either a closing dialog or a retry prompt.
 */
package cc.ralnero.smarthome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;
import cc.ralnero.smarthome.wifi.WifiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WizardPageApConfig extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Used as the prefix of the toast shown when the trimmed SSID is empty.
	 */
	private static final String TITLE_SSID = "智能网关SSID";
	private static final String TITLE_PASSWORD = "密码";
	
	private EditText ssidEditText;
	private Spinner encSpinner;
	private View passGroup;
	private EditText passEditText;
	private Button nextStep;

	private TextView title, hint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_page_ap);
		getSupportActionBar().setTitle("配置向导");
		
		title = (TextView) findViewById(R.id.title);
		title.setText("步骤3");
		hint =(TextView) findViewById(R.id.hint);
		hint.setText("提示：请配置智能网关参数");
		
		/* Initialize ssid & password views */
		passGroup = findViewById(R.id.passGroup);
		ssidEditText = (EditText) findViewById(R.id.ssidEditText);

		/* Initialize encryption spinner and its adapter */
		encSpinner = (Spinner) findViewById(R.id.secSpinner);
		ArrayAdapter<CharSequence> secAdapter = 
				ArrayAdapter.createFromResource(this, R.array.wifi_security_types_ap, R.layout.spinner_item);
		secAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encSpinner.setAdapter(secAdapter);
		encSpinner.setPrompt("请选择加密类型");
		encSpinner.setOnItemSelectedListener(this);
		
		/* Initialize the finish button */
		nextStep = (Button) findViewById(R.id.nextStep);
		nextStep.setText("完成");
		
		// Each click builds a fresh config and a new ConfigTask, since an AsyncTask instance can
		// only be executed once. A null config means validation rejected the input, so no task
		// starts.
		nextStep.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				WifiConfig wifiConfig = buildWifiConfig();
				if(wifiConfig != null){
					new ConfigTask(WizardPageApConfig.this).execute(wifiConfig);
				}
			}
		});
	}
	

	/**
	 * Changes the password group only when its visibility differs from the requested one.
	 */
	private void setSecItemsVisibility(int visibility) {
		{
			if(passGroup.getVisibility() == visibility){
				return ;
			}else{
				passGroup.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * Returns null on any rejected input, otherwise a complete config. Encryption position 0 means
	 * no password is read and the type is NONE. Any other position needs a password that passes
	 * isValidWpaPassword. For example, position 1 with a valid password yields WPA2_AES plus that
	 * password. Reading the password relies on onItemSelected having already assigned
	 * passEditText.
	 */
	private WifiConfig buildWifiConfig(){
		WifiConfig config = null;
		final String ssid = ssidEditText.getText().toString().trim();
		if(ssid.length() == 0){
			ToastHelper.show(this, TITLE_SSID + "不能为空");
			return config;
		}
		final WifiConfig.WifiConfigBuilder builder = new WifiConfig.WifiConfigBuilder(ssid);
		if (encSpinner.getSelectedItemPosition() != 0){
			// Unlike the SSID, the password is not trimmed, so leading and trailing spaces are
			// kept.
			final String password = passEditText.getText().toString();
			if (!UserInputChecker.isValidWpaPassword(this, password)){
				return config;
			}else{
				builder.password(password);
			}
		}

		switch (encSpinner.getSelectedItemPosition()) {
		case 0:
			builder.encryptType(WifiConfig.EncryptType.NONE);
			break;
		case 1:
			builder.encryptType(WifiConfig.EncryptType.WPA2_AES);
			break;
		}

		// The defaults are applied after the user's choices, and none of them depends on the
		// input.
		setDefaultParams(builder);

		config = builder.build();

		return config;
	}

	/**
	 * Fixed DHCP server pool, mask, gateway and DNS values that setDefaultParams passes to the
	 * builder unchanged. The user cannot edit them on this page.
	 */
	private static final String DHCPD_IP_START = "192.168.1.100";
	private static final String DHCPD_IP_END = "192.168.1.200";
	private static final String DHCPD_MASK = "255.255.255.0";
	private static final String DHCPD_GATEWAY = "192.168.1.254";
	private static final String DHCPD_PRM_DNS = "192.168.1.254";
	private static final String DHCPD_SEC_DNS = "8.8.8.8";
	private static final int C2_PORT = 8081;
	/**
	 * Puts the builder in AP net mode with the DHCP server on, dynamic IP, and the C2 link as a
	 * TCP server on C2_PORT.
	 */
	private void setDefaultParams(WifiConfig.WifiConfigBuilder builder){
		builder.netMode(WifiConfig.NetMode.AP);
		builder.enableDhcpdServer(true);
		builder.dhcpdIp(DHCPD_IP_START, DHCPD_IP_END, DHCPD_MASK, DHCPD_GATEWAY);
		builder.dhcpdDns(DHCPD_PRM_DNS, DHCPD_SEC_DNS);
		builder.ipType(WifiConfig.IpType.DYNAMIC);
		builder.c2Mode(WifiConfig.C2_Mode.SERVER)
		.c2Protocol(WifiConfig.C2_Protocol.TCP)
		.c2Port(C2_PORT);
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == encSpinner) {
			// passEditText is looked up on every encryption selection, and this is where it gets
			// its value before buildWifiConfig reads it.
			passEditText = (EditText) findViewById(R.id.passEditText);
			// Position 0 is the unencrypted choice and hides the password group. Every other
			// position shows it.
			switch (position) {
			case 0:
				setSecItemsVisibility(View.GONE);
				break;
			default:
				setSecItemsVisibility(View.VISIBLE);
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Fixed state sent by ConfigTask.config. Both are enum constants, so the null check in config
	 * does not trigger for calls from doInBackground.
	 */
	private static final CliPtlGtyMode gwMode = CliPtlGtyMode.AP;
	private static final CliPtlGtyServer gwServer = CliPtlGtyServer.NO_CONNECTION;
	/**
	 * Runs in three steps. onProgressUpdate shows a cancelable progress dialog. doInBackground
	 * runs the socket handshake and then the Wi-Fi config. onPostExecute dismisses the dialog and
	 * reports the code to the activity.
	 */
	static class ConfigTask extends AsyncTask<WifiConfig, Integer, Integer> {
		/**
		 * Only RESULT_SUCCESS is compared by onAsyncTaskResult. Every other code leads to the same
		 * retry UI.
		 */
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAILED = 2;
		public static final int RESULT_CANCELLED_BY_USER = 4;
		public static final int RESULT_INVALID_PARAMS = 3;
		public static final int RESULT_GENERAL_TIMEOUT = 5;
		
		private static final int PGS_HTTP_REQUEST = 1;
		/**
		 * Volatile because the dialog's cancel listener sets it on the UI thread while the
		 * background loop in config reads it.
		 */
		volatile boolean isCancelled = false;
		/**
		 * Total budget of five seconds for the reply loop, measured from timeStamp.
		 */
		private static final long DEFAULT_TOTOAL_TIMEOUT = 5 * 1000;
		private long totalTimeoutInMills = DEFAULT_TOTOAL_TIMEOUT;
		
		private ProgressDialog pgsDlg;
		private WizardPageApConfig context;
		private long timeStamp;
		
		/**
		 * Cancelling the dialog only sets isCancelled. The loop checks that flag between reads, so
		 * a read already in progress finishes first.
		 */
		public ConfigTask(WizardPageApConfig context){
			this.context = context;
			pgsDlg = new ProgressDialog(context);
			pgsDlg.setCancelable(true);
			pgsDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isCancelled = true;
				}
			});
		}
		
		/**
		 * Returns INVALID_PARAMS for null arguments, SUCCESS on a matching successful reply,
		 * GENERAL_TIMEOUT once the budget is spent, CANCELLED_BY_USER when the flag is set, and
		 * FAILED after an IOException or OverLimitationOfLengthException. The finally block closes
		 * the socket on every one of these paths.
		 */
		private int config(int skTimeout, CliPtlGtyMode gwMode, CliPtlGtyServer gwServer) {
			int retValue = 0;
			Socket sk = null;
			try {
				if(gwMode == null || gwServer == null){
					retValue = RESULT_INVALID_PARAMS;
					return retValue;
				}
				
				sk = ConnectionManager.getInstance().initGatewwaySocket(1000, skTimeout);
				InputStream in = sk.getInputStream();
				OutputStream out = sk.getOutputStream();
				CliPtlMsg sPM = CliPtlMsg.createConfigGatewayState(gwMode, gwServer);
				// The request goes out once, before the loop. Replies that do not match it,
				// matches whose result is not SUCCESS, and undefined result codes are all skipped,
				// and reading continues.
				sPM.writeTo(out);

				/* Wait for the matching reply until success, timeout or cancellation */
				while (!isCancelled) {
					// Checked before each read, so the budget bounds how many replies are read,
					// but not a single blocking read.
					if(isTimeout()){
						return RESULT_GENERAL_TIMEOUT;
					}
					CliPtlMsg rPM = CliPtlMsg.parseFrom(in);
					try{
						if(sPM.match(rPM)){
							CliPtlOpResult result = rPM.getResult();
							if(result == CliPtlOpResult.SUCCESS){
								retValue = RESULT_SUCCESS;
								return retValue;
							}
						}
					}catch(CliPtlUndefinedCodeException e){
					}
				}
				// Reached only when isCancelled turned true between iterations.
				return RESULT_CANCELLED_BY_USER;
			} catch (IOException e) {
			} catch (OverLimitationOfLengthException e) {
				e.printStackTrace();
			} finally {
				if (sk != null)
					try {
						sk.close();
					} catch (IOException e1) {
					}
			}
			// Reached only after one of the caught exceptions.
			retValue = RESULT_FAILED;
			return retValue;
		}
		
		/**
		 * Uses nanoTime, which is monotonic, and converts the millisecond budget with
		 * Constants.MILL_TO_NANO before comparing.
		 */
		private boolean isTimeout(){
			long space = System.nanoTime() - timeStamp;
			if(space > totalTimeoutInMills * Constants.MILL_TO_NANO){
				return true;
			}
			return false;
		}
		
		@Override
		protected Integer doInBackground(WifiConfig... params) {
			// publishProgress hands PGS_HTTP_REQUEST to onProgressUpdate on the UI thread, which
			// shows the dialog.
			publishProgress(PGS_HTTP_REQUEST);
			// The mode is set before config calls createConfigGatewayState.
			CliPtlMsg.setMode(CliPtlLoginMode.LOCAL);
			// Starts the clock that isTimeout measures against, just before the handshake.
			timeStamp = System.nanoTime();
			int result = config(3000, gwMode, gwServer);
			if(result != RESULT_SUCCESS){
				return result;
			}
			// doConfig runs only after the gateway confirmed the state change, and only params[0]
			// is used.
			if(WifiConfig.doConfig(params[0])){
				result = RESULT_SUCCESS;
			}else{
				result = RESULT_FAILED;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The user may have cancelled the dialog already, so it is dismissed only while still
			// showing.
			if(pgsDlg.isShowing()){
				pgsDlg.dismiss();
			}
			// Runs on the UI thread, so onAsyncTaskResult can update views directly.
			context.onAsyncTaskResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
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
	 * The positive button calls dialog.cancel(), which fires the cancel listener. So both the
	 * button and a back-press finish this activity.
	 */
	private void showFinalDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("配置成功");
		dlg.setMessage("iNode智能网关将自动重启，请等待半分钟左右再尝试访问iNod家庭智能感知系统。");
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				WizardPageApConfig.this.finish();
			}
		});
		
		dlg.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dlg.show();
	}
	
	/**
	 * FAILED, timeout, cancellation and invalid-parameter codes all show the same failure hint and
	 * relabel the button for a retry.
	 */
	private void onAsyncTaskResult(int result){
		if(result == ConfigTask.RESULT_SUCCESS){
			showFinalDialog();
		}else{
			hint.setText("提示：配置失败，请检查网络");
			nextStep.setText("重试");
		}
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
}
