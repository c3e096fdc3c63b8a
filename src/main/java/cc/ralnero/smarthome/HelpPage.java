/*
 * Shows a fixed help screen of frequently asked questions about the app. onCreate sets the action
 * bar and header titles, builds the question and answer pairs in code, and hands them to a list
 * adapter. Nothing is loaded from storage or the network, and no state is kept after setup.
 */
package cc.ralnero.smarthome;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import cc.ralnero.smarthome.adpter.AnotherQAListAdapter;
import cc.ralnero.smarthome.bean.QAItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助界面.
 *
 */
public class HelpPage extends BaseActivity {

	private static final String TAG = HelpPage.class.getSimpleName();
	private ActionBar mActionBar;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);
		// The activity theme must supply a support action bar, because getSupportActionBar returns
		// null otherwise and the next line would then throw.
		mActionBar = getSupportActionBar();
		mActionBar.setTitle("帮助");
		title = (TextView) findViewById(R.id.title);
		title.setText("常见问题");

		// Items are shown in the order they are added here, and the list is rebuilt on every
		// onCreate, including after a rotation.
		List<QAItem> items = new ArrayList<>();
		items.add(new QAItem("如何修改房间/区域名称？",
				"主菜单—区域，长按待修改的房间/区域，即可修改房间/区域名称。"));
		items.add(new QAItem("如果修改设备的名称？",
				"主菜单—系统—设备列表，点击待修改的设备，即可修改设备名称。"));
		items.add(new QAItem(
				"如何控制iNod家庭智能感知系统中的设备？",
				"我们提供了多种方式控制系统中的设备。\n主菜单—灯光，可以控制家中所有的灯光。\n主菜单—区域，可以按照区域，控制各区域内的设备。\n主菜单—功能，可以按设备类型，控制不同类型的设备。"));
		items.add(new QAItem("如何通过“主菜单—功能—灯光控制”或“主菜单—灯光”页面来控制灯光？",
				"    1) 灯光控制页面上方的灯依次代表灯1~灯4。\n"
						+ "    2) 页面下方的房间键，如果为灰白色，表示该房间没有灯亮，如果为彩色，表示该房间有灯亮；选中某个房间后，房间键会有蓝色边框提示；若房间上有个锁头标志，表示该房间已经锁定。\n"
						+ "    3) 选中一个房间后，灯1~灯4的状态与家中实际的灯光状态一致，若某个灯的颜色偏暗，说明家里并没有配置这盏灯；点击灯1~灯4即可控制该灯打开/关闭。\n"
						+ "    4) 选中一个房间后，按全关键，表示关闭该房间所有灯光；\n"
						+ "    5) 若未选中任何房间，按全关键，关闭家里所有灯光。"));
		items.add(new QAItem(
				"如何对已锁定的房间解锁？",
				"为了防止被他人打扰，用户在开关面板上可以锁定自己所在的房间，系统禁止远程控制锁定房间的灯光。若用户离开房间时忘记解锁，通过手机客户端有两种方式对房间解锁：\n"
						+ "    1) 通过“主菜单—灯光”进入灯光控制页面，长按带有锁标志的房间，即可对该房间解除锁定。\n"
						+ "    2) 通过“区域”进入锁定房间，点击右上角开锁图标，完成对该房间解锁。\n"));
		items.add(new QAItem("如何通过“主菜单—功能—窗帘控制”页面来控制窗帘？",
				"    1) 首先在页面最下方选中要控制的窗帘所在房间，被选中的房间有蓝色边框提示。\n"
						+ "    2) 选择要控制的窗帘，页面上方的两个窗帘分别表示窗帘1和窗帘2。\n"
						+ "    3) 按开、停、关按键，分别控制窗帘打开、停止、关闭。\n"));
		items.add(new QAItem("如何配置场景？",
				"主菜单—场景，点击右上角“+”键，可以添加场景；长按已配置的场景，可以修改或删除场景。"));
		items.add(new QAItem("如何控制场景？",
				"主菜单—场景，点击已配置好的场景，完成场景切换，即一键控制该场景中配置的所有设备。"));
		items.add(new QAItem("家里无线路由的密码改了，无法访问iNod家庭智能感知系统怎么办？",
				"主菜单—系统—网关参数设置，根据提示重新配置iNod智能网关参数即可。"));

		// The adapter receives this same list, so adding or reordering entries above is all that
		// is needed to change the help content.
		AnotherQAListAdapter qaAdapter = new AnotherQAListAdapter(this, items);
		ListView qaList = (ListView) findViewById(R.id.qaListView);
		qaList.setSelector(R.drawable.gridview_bg);
		qaList.setAdapter(qaAdapter);
	}

	/**
	 * Returning false tells the base activity that this page does not need the network status bar.
	 */
	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
}
