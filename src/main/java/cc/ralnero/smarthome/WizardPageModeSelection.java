/*
 * Runs step 2 of the setup wizard, choosing a connection mode (wired or wireless) and a gateway
 * working mode on two spinners. The connection spinner drives the gateway options. Both modes
 * offer Client and WAN, and only wireless adds AP. The change is made by refilling gatewayList in
 * place and notifying its adapter. The next button routes through IntentHelper to the Wi-Fi,
 * server or AP configuration page, passing whether the connection is wireless, and then finishes
 * this page.
 */
package cc.ralnero.smarthome;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import cc.ralnero.smarthome.tool.IntentHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard page for selecting the connection mode and the gateway working mode.
 */
public class WizardPageModeSelection extends BaseActivity implements AdapterView.OnItemSelectedListener {
	private static final String TAG = WizardPageModeSelection.class.getSimpleName();

	private TextView title, hint;
	
	/* use for connection mode selection */
	private Spinner connectionSpinner;
	/**
	 * Backs connectionSpinner, and onItemSelected indexes it by position, so its order must match
	 * the adapter's.
	 */
	private List<ConnectionMode> connectionList;

	/* use for gateway mode selection */
	private Spinner gatewaySpinner;
	/**
	 * The adapter wraps gatewayList itself, so clearing and refilling that list followed by
	 * notifyDataSetChanged updates the spinner.
	 */
	ArrayAdapter<GatewayWoringMode> gatewayAdapter;
	private List<GatewayWoringMode> gatewayList;
	
	private Button nextStep;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_page_mode_selection);
		getSupportActionBar().setTitle("配置向导");
		title = (TextView) findViewById(R.id.title);
		title.setText("步骤2");
		hint =(TextView) findViewById(R.id.hint);
		nextStep = (Button) findViewById(R.id.nextStep);
		nextStep.setText("下一步");
		
		initConfigViews();

		/* Display hints */
		showHints();
		nextStep.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				goNextPage();
			}
		});
	}
	
	/**
	 * Maps the pair of selections to the next page. For example, WIRELESS with WAN calls
	 * goWizardPageServerConfig(this, true), and AP goes to the AP page regardless of connection.
	 * With no gateway item selected, no branch matches and the page stays open.
	 */
	private void goNextPage(){
		GatewayWoringMode gatewayWoringMode = (GatewayWoringMode) gatewaySpinner.getSelectedItem();
		ConnectionMode connectionMode = (ConnectionMode) connectionSpinner.getSelectedItem();
		if(gatewayWoringMode == GatewayWoringMode.CLIENT){
			if(connectionMode == ConnectionMode.WIRELESS){
				/* 无线Client 模式 */
				IntentHelper.goWizardPageWifiConfig(this, true);
			}else{
				/* 有线Client 模式 */
				IntentHelper.goWizardPageWifiConfig(this, false);
			}
			// Finishing removes this step, so going back from the next page does not return here.
			finish();
		}else if(gatewayWoringMode == GatewayWoringMode.WAN){
			if(connectionMode == ConnectionMode.WIRELESS){
				/* 无线WAN 模式 */
				IntentHelper.goWizardPageServerConfig(this, true);
			}else{
				/* 有线WAN 模式 */
				IntentHelper.goWizardPageServerConfig(this, false);
			}
			finish();
		}else if(gatewayWoringMode == GatewayWoringMode.AP){
			/* AP 模式 */
			IntentHelper.goWizardPageApConfig(this);
			finish();
		}
	}
	
	private void initConfigViews(){
		/* connection style */

		connectionList = new ArrayList<ConnectionMode>();
		// WIRED is added first, so it is position 0 and the default selection after setAdapter.
		connectionList.add(ConnectionMode.WIRED);
		connectionList.add(ConnectionMode.WIRELESS);
		
		ArrayAdapter<ConnectionMode> connectionAdapter = new ArrayAdapter<ConnectionMode>(this, R.layout.spinner_item,
				connectionList);
		connectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		connectionSpinner = (Spinner) findViewById(R.id.connectionSpinner);
		connectionSpinner.setAdapter(connectionAdapter);
		connectionSpinner.setOnItemSelectedListener(this);
		
		/* gateway style */
		gatewayList = new ArrayList<GatewayWoringMode>();
		// The connection spinner has just selected position 0, which is WIRED, so the initial
		// gateway options are Client and WAN.
		if(connectionSpinner.getSelectedItem() == ConnectionMode.WIRED){
			gatewayList.add(GatewayWoringMode.CLIENT);
			gatewayList.add(GatewayWoringMode.WAN);
		}else{
			gatewayList.add(GatewayWoringMode.CLIENT);
			gatewayList.add(GatewayWoringMode.WAN);
			gatewayList.add(GatewayWoringMode.AP);
		}

		gatewaySpinner = (Spinner) findViewById(R.id.gatewaySpinner);
		gatewayAdapter = new ArrayAdapter<GatewayWoringMode>(this, R.layout.spinner_item,
				gatewayList);
		gatewayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gatewaySpinner.setAdapter(gatewayAdapter);
		gatewaySpinner.setPrompt("智能网关模式");
	}

	private void showHints() {
		hint.setText("提示："
				+ "配置网关工作模式：\n\n"
				+ "Client模式：智能网关通过无线方式连接到家庭无线路由器上，但不连接服务器。只能在家中监控家居设备。\n"
				+ "WAN模式：智能网关通过无线方式连接到家庭无线路由器上，并与远程服务器建立链接。手机登录服务器后，可以远程监控家居设备。\n"
				+ "AP模式：智能网关作为无线接入点，手机直接与智能网关建立网络连接，不连接互联网，只能在家中监控家居设备。"
				);
	}
	
	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only connectionSpinner is registered with this listener, but the check keeps the gateway
		// spinner from triggering a refill.
		if (parent == connectionSpinner) {
			ConnectionMode mode = connectionList.get(position);
			// Wired connections get no AP option. Each branch clears the list first so that
			// entries are never duplicated.
			if(mode == ConnectionMode.WIRED){//有线模式不允许AP
				gatewayList.clear();
				gatewayList.add(GatewayWoringMode.CLIENT);
				gatewayList.add(GatewayWoringMode.WAN);
			}else if(mode == ConnectionMode.WIRELESS){//无线模式
				gatewayList.clear();
				gatewayList.add(GatewayWoringMode.CLIENT);
				gatewayList.add(GatewayWoringMode.WAN);
				gatewayList.add(GatewayWoringMode.AP);
			}
			// Needed because the list was changed in place, and without this the spinner keeps
			// showing the old entries.
			gatewayAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * toString returns the display name, which ArrayAdapter uses as the spinner label.
	 */
	private enum ConnectionMode{
		WIRELESS("无线"),WIRED("有线");

		private final String name;

		ConnectionMode(String name) { this.name = name; }

		public String toString() {
			return this.name;
		}
	}
	
	private enum GatewayWoringMode{
		/**
		 * Spinner order comes from gatewayList, not from this declaration order.
		 */
		AP("AP"), CLIENT("Client"), WAN("WAN");

		private final String name;

		GatewayWoringMode(String name) { this.name = name; }

		public String toString() {
			return this.name;
		}
	}
}
