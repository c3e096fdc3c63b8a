package cc.ralnero.smarthome;

import android.os.Bundle;

/**
 * Shows the user agreement, opened from the register page.
 */
public class AgreementPage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement_page);
		getSupportActionBar().setTitle("用户协议");
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
}
