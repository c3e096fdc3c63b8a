/*
 * Gets the phone onto the gateway's own Wi-Fi and checks that the gateway reports the setting
 * working mode. A Step value decides what the next-step button does. The first press shows reset
 * instructions, and the second closes any existing connection and runs WifiConnector, which joins
 * Wi-Fi first. Presses after a failure only query over TCP, while retry always joins Wi-Fi again.
 * WifiConnector runs the Wi-Fi wait and the working-mode query off the main thread and hands an
 * AsyncTaskResult to onAsyncTaskResult. That method either moves on to mode selection or records a
 * failure Step and shows its hint.
 */
package cc.ralnero.smarthome;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.ralnero.smarthome.communication.ConnectionManager;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.protocol.base.OverLimitationOfLengthException;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLoginMode;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlWorkingMode;
import cc.ralnero.smarthome.task.AsyncTaskResult;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WizardPageWifiAutoLink extends BaseActivity {

	private final static String TAG = WizardPageWifiAutoLink.class.getSimpleName();
	
	private TextView title;
	private TextView hint;
	private Button nextStep;
	private Button retry;
	private ActionBar mActionBar;
	
	private enum Step {
		WRANING_NOT_CONFIRMED,
		WRANING_CONFIRMED,
		GATEWAY_NOT_FOUND,
		GATEWAY_NO_RESPOND,
		GATEWAY_WRONG_MODE,
		CANCEL_BY_USER
	}
	
	/**
	 * Starts at the warning page; onAsyncTaskResult moves it to a failure value, after which
	 * next-step no longer joins Wi-Fi.
	 */
	private Step step = Step.WRANING_NOT_CONFIRMED;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_page_wifi_atuo_link);
		title = (TextView)findViewById(R.id.title);
		hint = (TextView)findViewById(R.id.hint);
		nextStep = (Button)findViewById(R.id.nextStep);
		nextStep.setText("开始");
		retry = (Button)findViewById(R.id.retry);
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("配置向导");
		showHints(Step.WRANING_NOT_CONFIRMED);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parameters are read by doInBackground as the Wi-Fi timeout (15000 ms) and
				// the socket timeout (3000 ms).
				new WifiConnector(WizardPageWifiAutoLink.this, true)
						.execute(15000, 3000);
			}
		});
		nextStep.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (step == Step.WRANING_NOT_CONFIRMED) {
							step = Step.WRANING_CONFIRMED;
							nextStep.setText("下一步");
							showHints(step);
						} else if (step == Step.WRANING_CONFIRMED) {
							closeConnectionIfAny();
							new WifiConnector(WizardPageWifiAutoLink.this, true)
									.execute(15000, 3000);
						} else {
							new WifiConnector(WizardPageWifiAutoLink.this, false)
									.execute(15000, 3000);
						}
					}
				});
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
	
	/**
	 * Resets the shared ConnectionState, marks it as ended by the user and stops the message
	 * service before the phone switches networks.
	 */
	private void closeConnectionIfAny() {
		ConnectionState.getInstance().reset();
		ConnectionState.getInstance().setState(ConnectionState.State.END_BY_USER);
		IntentHelper.stopMsgService();
	}

	private void showHints(Step step) {
		switch (step) {
		case WRANING_NOT_CONFIRMED:
			title.setText("欢迎进入配置向导");
			hint.setText("提示:\n"
					+ "1. 配置iNod智能网关系统参数期间，手机将与当前的WiFi连接断开，配置完成后自动恢复连接。\n"
					+ "2. 修改iNod智能网关系统参数时，必须确保参数配置正确，错误的配置将导致手机无法监控iNod家庭智能感知系统的设备。\n\n"
					+ "配置过程分为3-4步，确认继续配置iNod智能网关系统参数请点击“开始”按钮。");
			break;
		case WRANING_CONFIRMED:
			title.setText("步骤1");
			hint.setText("手动重置iNod智能网关：\n"
					+ "在iNod智能网关上连续两次长按Reset键，等待半分钟左右，待Data灯有规律闪烁后，点击“下一步”按钮。");
			break;
		case GATEWAY_NOT_FOUND:
			hint.setText("提示：未能搜索到iNod智能网关，请检查智能网关是否已连接，然后点击“重试”按钮。\n"
					+ "也可尝试手动连接到名称为“iNod”，密码为“12345678”的无线网络，然后点击“下一步”按钮。");
			break;
		case GATEWAY_NO_RESPOND:
			hint.setText("提示：查询工作模式超时，请检查智能网关是否已连接，然后点击“重试”按钮。");
			break;
		case GATEWAY_WRONG_MODE:
			hint.setText("提示：iNod智能网关处于非设置模式，请按照之前的提示手动重置iNod智能网关，然后点击“重试”按钮。");
			break;
		case CANCEL_BY_USER:
			hint.setText("提示：用户取消搜索，请点击“重试”按钮。\n"
					+ "也可尝试手动连接到名称为“iNod”，密码为“12345678”的无线网络，然后点击“下一步”按钮。");
			break;
		default:
			break;
		}
	}

	/**
	 * Only the SETTING working mode advances the wizard; any other mode sets GATEWAY_WRONG_MODE.
	 * An unknown code leaves step and hint unchanged. The retry button is made visible after every
	 * result.
	 */
	private void onAsyncTaskResult(AsyncTaskResult result) {
		switch (result.code) {
		case WifiConnector.RESULT_SUCCESS:
			if (CliPtlWorkingMode.SETTING.equals(result.content)) {
				IntentHelper.goWizardPageModeSelection(this);
				finish();
			} else {
				step = Step.GATEWAY_WRONG_MODE;
				showHints(step);
			}
			break;
		case WifiConnector.RESULT_GATEWAY_NOT_FOUND:
			step = Step.GATEWAY_NOT_FOUND;
			showHints(step);
			break;
		case WifiConnector.RESULT_GATEWAY_NO_RESPOND:
			step = Step.GATEWAY_NO_RESPOND;
			showHints(step);
			break;
		case WifiConnector.RESULT_CANCEL_BY_USER:
			step = Step.CANCEL_BY_USER;
			showHints(step);
			break;
		default:
			break;
		}
		retry.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cancelling the progress dialog sets the isCancelled flag, and doConnection polls that flag;
	 * AsyncTask's own cancel is not used. The task holds the activity so it can report back in
	 * onPostExecute.
	 */
	static class WifiConnector extends AsyncTask<Integer, Integer, AsyncTaskResult> {
		
		private final static int PGS_TRYING_TO_CONNECT_AP = 1;
		private final static int PGS_TCP = 2;
		
		public final static int RESULT_SUCCESS = 1;
		public final static int RESULT_GATEWAY_NOT_FOUND = 2;
		public final static int RESULT_GATEWAY_NO_RESPOND = 3;
		public final static int RESULT_CANCEL_BY_USER = 4;
		
		private final static int CONN_TIME_OUT_ENABLE_WIFI = 1;
		private final static int CONN_TIME_OUT_CONN_TO_WIFI = 2;
		private final static int CONN_SUCCESS = 3;
		private final static int CONN_CANCEL_BY_USER = 4;
		private final static int CONN_FAILED = 5;
		
		private WizardPageWifiAutoLink context;
		/**
		 * Written on the main thread by the dialog's cancel listener and read on the background
		 * thread, hence volatile.
		 */
		volatile boolean isCancelled = false;
		private ProgressDialog pgsDlg;
		private final boolean connectToGatewayFirst;
		
		public WifiConnector(WizardPageWifiAutoLink context, boolean connectToGatewayFirst) {
			this.connectToGatewayFirst = connectToGatewayFirst;
			LogHelper.i(TAG, "WifiConnector constructs");
			this.context = context;
			this.pgsDlg = new ProgressDialog(context);
			pgsDlg.setCancelable(true);
			pgsDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					isCancelled = true;
				}
			});
		}

		/**
		 * Polls every 200 ms and checks for cancellation before each sleep. One counter, cnt, is
		 * shared by the enable wait and the join wait, so timeout is a total budget. With 15000,
		 * if enabling takes 4000 ms, joining gets 11000. The fixed 3000 ms pause is not counted,
		 * and an interrupted sleep adds nothing to cnt.
		 */
		private int doConnection(int timeout) {
			AppContext appContext = AppContext.getInstace();
			int cnt = 0;
			if (!appContext.isWifiEnabled()) {
				LogHelper.i(TAG, "setWifiEnabled");
				appContext.setWifiEnabled();
				while (true) {
					if (this.isCancelled) {
						return CONN_CANCEL_BY_USER;
					}
					try {
						Thread.sleep(200);
						cnt += 200;
					} catch (InterruptedException e) {
					}
					if (cnt >= timeout || appContext.isWifiEnabled()) {
						break;
					}
				} 
				// Tested before the Wi-Fi state, so if Wi-Fi comes up on the very poll that
				// reaches the timeout, this still returns a timeout.
				if (cnt >= timeout) {
					return CONN_TIME_OUT_ENABLE_WIFI;
				}
			} 
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			} 
			if (!appContext.isSpecWifiConnected()) {
				appContext.connectToSpecWifi();
				LogHelper.i(TAG, "connectToSpecWifi");
				while (true) {
					if (this.isCancelled) {
						return CONN_CANCEL_BY_USER;
					}
					try {
						Thread.sleep(200);
						cnt += 200;
					} catch (InterruptedException e) {
					} 
					LogHelper.i(TAG, "wait");
					if (cnt >= timeout || appContext.isSpecWifiConnected()) {
						break;
					}
				}
				LogHelper.i(TAG, "app.isSpecWifiConnected():" + appContext.isSpecWifiConnected());
				// As above, reaching the budget wins even if the join succeeded on the last poll.
				if (cnt >= timeout) {
					return CONN_TIME_OUT_CONN_TO_WIFI;
				} else {
					return CONN_SUCCESS;
				}
			} else {
				LogHelper.i(TAG, "specWifiConnected");
				return CONN_SUCCESS;
			}
		}

		/**
		 * Opens the gateway socket with 3000 and skTimeout, sends a working-mode query, then reads
		 * replies until one matches the query and carries a mode. Replies that do not match are
		 * dropped. Any IOException, such as a failure or timeout while reading, becomes
		 * GATEWAY_NO_RESPOND, and the socket is closed on every path.
		 */
		private AsyncTaskResult check(int skTimeout) {
			AsyncTaskResult result = null;
			Socket sk = null;
			try {
				sk  = ConnectionManager.getInstance().initGatewwaySocket(3000, skTimeout);
				InputStream in = sk.getInputStream();
				OutputStream out = sk.getOutputStream();
				CliPtlMsg sPM = CliPtlMsg.createStateWorkingMode();
				sPM.writeTo(out);
				for (;;){
					CliPtlMsg rPM = CliPtlMsg.parseFrom(in);
					try {
						if (sPM.match(rPM) && rPM.getWorkingMode() != null) {
							result = new AsyncTaskResult(RESULT_SUCCESS, null, rPM.getWorkingMode());
							break;
						}
					} catch (CliPtlUndefinedCodeException e) {
						// skip replies with unknown codes and keep reading
					}
				}
			} catch (IOException e) {
				result = new AsyncTaskResult(RESULT_GATEWAY_NO_RESPOND, "操作超时，请检查智能网关是否已连接");
			} catch (OverLimitationOfLengthException e) {
				e.printStackTrace();
				result = new AsyncTaskResult(RESULT_GATEWAY_NO_RESPOND, "操作超时，请检查智能网关是否已连接");
			} finally {
				if (sk != null) {
					try {
						sk.close();
					} catch (IOException ie) {
					}
				}
			}
			return result;
		}

		@Override
		protected AsyncTaskResult doInBackground(Integer... params) {
			assert params != null && params.length == 2;
			// Set before check builds any CliPtlMsg, so messages are created in local login mode.
			CliPtlMsg.setMode(CliPtlLoginMode.LOCAL);
			AsyncTaskResult result = null;
			int wifiTimeout = params[0];
			int socketTimeout = params[1];
			if (this.connectToGatewayFirst) {
				this.publishProgress(PGS_TRYING_TO_CONNECT_AP);
				int r = doConnection(wifiTimeout);
				if (r == CONN_SUCCESS) {
					try {
						// Waits 2000 ms after joining before opening the socket.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					result = check(socketTimeout);
				} else {
					// Both timeouts map to GATEWAY_NOT_FOUND, a cancellation to CANCEL_BY_USER.
					result = new AsyncTaskResult(r == CONN_CANCEL_BY_USER ? RESULT_CANCEL_BY_USER : RESULT_GATEWAY_NOT_FOUND);
				}
			} else {
				this.publishProgress(PGS_TCP);
				result = check(socketTimeout); 
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			// The dialog is shown only through progress updates, so it may not be showing here.
			if (this.pgsDlg.isShowing()) {
				this.pgsDlg.dismiss();
			}
			this.context.onAsyncTaskResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Both progress codes show the same dialog with different messages: AP search for the
			// Wi-Fi path, the working-mode query for the TCP-only path.
			switch(values[0]) {
			case PGS_TRYING_TO_CONNECT_AP:
			{
				this.pgsDlg.show();
				this.pgsDlg.setMessage("搜索智能网关中，请稍后...");
			}
			break;
			case PGS_TCP:
			{
				this.pgsDlg.show();
				this.pgsDlg.setMessage("查询工作模式中，请稍后...");
			}
			break;
			default:
				break;
			}
		}
		
	}
}
