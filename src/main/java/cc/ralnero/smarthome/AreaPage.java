package cc.ralnero.smarthome;

import android.os.Bundle;

/**
 * Shows AreaFragment on a page of its own.
 */
public class AreaPage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_page);
		getSupportActionBar().setTitle("区域");
		// After a re-creation the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentContainer, new AreaFragment()).commit();
		}
	}
}
