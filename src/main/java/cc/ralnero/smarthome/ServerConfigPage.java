/*
 * Lets the user edit the remote server IP and port kept in Setting. initViews prefills both fields
 * from Setting, leaving the port blank when none is stored. The confirm button and the port
 * field's keyboard action both go through saveValidSettings, and the page finishes only when that
 * returns true.
 */
package cc.ralnero.smarthome;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.PatternsUtils;
import cc.ralnero.smarthome.tool.ToastHelper;

public class ServerConfigPage extends BaseActivity {
	private EditText serverIpInput;
	private EditText serverPortInput;
	private Button confirmBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle();
		setContentView(R.layout.server_setting_page);
		initViews();
	}
	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
	private void setActionBarTitle() {
		getSupportActionBar().setTitle("远程服务器设置");
	}
	/**
	 * Returns true only when both inputs pass validation and both Setting writes succeed. Checks
	 * run IP first, then port, after trimming; the first failure shows its own toast and returns,
	 * so a bad IP never reaches the port check. Because of &&, a failed IP write means the port is
	 * not written.
	 */
	private boolean saveValidSettings() {
		boolean saved = false;
		// remote server IP
		String ip = serverIpInput.getText().toString().trim();
		if (!PatternsUtils.matchIpAddr(ip)) {
			ToastHelper.show(this, "请正确填写IP地址");
			return saved;
		}
		// remote server port
		String portStr = serverPortInput.getText().toString().trim();
		int port = PatternsUtils.matchPort(portStr);
		// matchPort signals an invalid port string with -1 instead of a port number.
		if (port == -1) {
			ToastHelper.show(this, "请正确填写端口号");
			return saved;
		}
		// save
		if (Setting.setRemoteServerIpAddress(ip) 
			&& Setting.setRemoteServerPort(port)) {
			ToastHelper.show(this, "保存配置成功");
			saved = true;
		} else {
			ToastHelper.show(this, "未能保存配置");
		}
		return saved;
	}
	void initViews() {
		serverIpInput = (EditText)findViewById(R.id.serverIpInput);
		serverPortInput = (EditText)findViewById(R.id.serverPortInput);
		serverIpInput.setText(Setting.getRemoteServerIpAddress());
		int port = Setting.getRemoteServerPort();
		// -1 is the stored "no port" value, so the field stays empty rather than showing "-1".
		if (port != -1) {
			serverPortInput.setText(Integer.toString(port));
		}
		confirmBtn = (Button)findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (saveValidSettings()) {
					finish();
				}
			}
		});
		// Shows a send key on the keyboard; any editor action from this field clicks confirm, so
		// it follows the same validate-and-save path, and returning true consumes the action.
		serverPortInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
		serverPortInput.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
				confirmBtn.performClick();
				return true;
			}
		});
	}
}
