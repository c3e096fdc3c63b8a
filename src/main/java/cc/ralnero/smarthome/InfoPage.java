package cc.ralnero.smarthome;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cc.ralnero.smarthome.bean.InfoItem;
import cc.ralnero.smarthome.db.InfoDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the stored messages, newest first: content, and the time below it.
 */
public class InfoPage extends BaseActivity {

	private static final String KEY_CONTENT = "content";
	private static final String KEY_TIME = "time";

	private ListView infoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_page);
		getSupportActionBar().setTitle("消息");
		infoList = (ListView) findViewById(R.id.infoList);
		infoList.setEmptyView(findViewById(R.id.emptyInfo));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so messages stored while the page was away show up.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (InfoItem item : InfoDb.queryInfoItems()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(KEY_CONTENT, item.getContent());
			row.put(KEY_TIME, format.format(new Date(item.getTime())));
			rows.add(row);
		}
		infoList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { KEY_CONTENT, KEY_TIME },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
}
