/*
 * Collects the gateway's remote server IP and port as one wizard step, with both fields prefilled
 * from Setting. Once the input is valid, it passes the IP, the parsed port and the wireless flag
 * from the launching intent to the Wi-Fi configuration page, then closes itself. The wireless flag
 * is never read here; it is only carried forward.
 */
package cc.ralnero.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.PatternsUtils;
import cc.ralnero.smarthome.tool.ToastHelper;

public class WizardPageServerConfig extends BaseActivity {

	private final static String TAG = WizardPageServerConfig.class.getSimpleName();
	
	private final static String TITLE_SERVER_IP = "服务器IP地址";
	private final static String TITLE_SERVER_PORT = "服务器端口号";
	
	private ActionBar mActionBar;
	private TextView title;
	private TextView hint;
	private Button nextStep;
	private EditText serverIpEditText;
	private EditText serverPortEditText;
	
	/**
	 * Comes from the launching intent's extra and defaults to false when the extra or the intent
	 * is missing.
	 */
	private boolean isWireliess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_page_server_config);
		// Runs before the views are bound, but it only fills isWireliess, which is read later by
		// goNextStep.
		parseIntent();
		title = (TextView)findViewById(R.id.title);
		hint = (TextView)findViewById(R.id.hint);
		nextStep = (Button)findViewById(R.id.nextStep);
		nextStep.setText("下一步");
		serverIpEditText = (EditText)findViewById(R.id.serverIpEditText);
		serverPortEditText = (EditText)findViewById(R.id.serverPortEditText);
		serverIpEditText.setText(Setting.getRemoteServerIpAddress());
		int port = Setting.getRemoteServerPort();
		// A stored port of -1 means none has been saved, so the port field stays empty rather than
		// showing "-1".
		if (port != -1) {
			serverPortEditText.setText(Integer.toString(port));
		}
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("配置向导");
		title.setText("步骤3");
		showHints();
		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goNextStep();
			}
		});
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
	
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			this.isWireliess = intent.getBooleanExtra("cc.ralnero.smarthome.EXTRA_ISWIRELESS", false);
		}
	}
	
	/**
	 * Checks run in a fixed order: IP empty, IP format, port empty, port format. The first failure
	 * shows a toast and stops, so the user sees one message at a time. Input is trimmed first, so
	 * a field holding only spaces counts as empty.
	 */
	private void goNextStep() {
		String ip = serverIpEditText.getText().toString().trim();
		if (ip.length() == 0) {
			ToastHelper.show(this, TITLE_SERVER_IP + "不能为空");
		} else {
			if (!PatternsUtils.matchIpAddr(ip)) {
				ToastHelper.show(this, "\"" + ip + "\"不是有效的" + TITLE_SERVER_IP);
			} else {
				String port = serverPortEditText.getText().toString().trim();
				if (port.length() == 0) {
					ToastHelper.show(this, TITLE_SERVER_PORT + "不能为空");
				} else {
					// matchPort returns -1 for an invalid port and otherwise the numeric value, so
					// "8080" becomes 8080 and is passed on as an int.
					int portInt = PatternsUtils.matchPort(port);
					if (portInt == -1) {
						ToastHelper.show(this, "\"" + port + "\"不是有效的" + TITLE_SERVER_PORT);
					} else {
						IntentHelper.goWizardPageWifiConfig(this, isWireliess, ip, portInt);
						// Finishing removes this page from the back stack, so pressing back on the
						// next page does not return here.
						finish();
					}
				}
			}
		}
	}
	
	private void showHints() {
		hint.setText("提示：请填写服务器参数");
	}
}
