package cc.ralnero.smarthome;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.ralnero.smarthome.adpter.AboutListAdapter;
import cc.ralnero.smarthome.bean.AboutItem;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.update.CheckVersionTask;

import java.util.ArrayList;
import java.util.List;

public class AboutPage extends BaseActivity implements
		AdapterView.OnItemClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ActionBar mActionBar;
	private AboutListAdapter adapter;
	private List<AboutItem> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_page);

		initActionbar();

		String versionName = AppContext.getInstace().getVersionName();
		TextView versionText = (TextView) findViewById(R.id.version);
		versionText.setText("iNod V" + versionName);

		ListView listview = (ListView) findViewById(R.id.aboutListView);

		// The version row must stay at index 0, because onItemClick treats position 0 as the
		// version check and onSharedPreferenceChanged always updates items.get(0).
		items = new ArrayList<AboutItem>();
		AboutItem item = new AboutItem(1, "检查新版本", "V" + versionName);
		item.setNewVersionAvailable(Setting.isNewVersionAvaiable());
		items.add(item);

		items.add(new AboutItem(0, "新手帮助", ""));
		items.add(new AboutItem(0, "客服电话", ""));
		items.add(new AboutItem(0, "意见反馈", ""));

		adapter = new AboutListAdapter(this, items);
		listview.setSelector(R.drawable.gridview_bg);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		Setting.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		((TextView) findViewById(R.id.copyright))
				.setText("示例科技  版权所有\nCopyright © 2012-2014 Example Co.\nAll Rights Reserved.");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Setting.getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();

		mActionBar.setTitle("关于");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		switch (position) {
		case 0: // check for new version
			// On Honeycomb and later, plain execute runs tasks one at a time on a single
			// background thread, so the thread pool executor keeps this check from queueing behind
			// other AsyncTasks; older platforms already run execute in parallel.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				(new CheckVersionTask(this, CheckVersionTask.MODE.FOREGROUND))
						.execute(new Void[0]);
			} else {
				(new CheckVersionTask(this, CheckVersionTask.MODE.FOREGROUND))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
			}
			break;
		case 1: // help
			IntentHelper.goHelpPage(this);
			break;
		// Positions 2 and 3, the two remaining rows, have no action yet and only show a toast.
		default:

			ToastHelper.show(this, "暂不支持此功能");

			break;
		}
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Every key change triggers this, not only the version flag, so the flag is simply re-read
		// and the whole list redrawn each time.
		if (items != null) {
			AboutItem item = items.get(0);
			if (item != null) {
				item.setNewVersionAvailable(Setting.isNewVersionAvaiable());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
