/*
 * Centralises navigation between the app's screens and control of the background message service.
 * Each method builds an explicit Intent for one target class. It then adds flags and extras under
 * fixed string keys as needed, and starts the Intent with startActivity, startActivityForResult or
 * startService, so the receiving class must read the same keys. Many screen launches add
 * FLAG_ACTIVITY_CLEAR_TOP, which reuses an instance already in the task instead of stacking
 * another. The service methods store the login mode in the AppContext singleton before starting
 * MessageService, so the stored mode and the mode extra agree.
 */
package cc.ralnero.smarthome.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cc.ralnero.smarthome.AboutPage;
import cc.ralnero.smarthome.AgreementPage;
import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.AreaConfigPage;
import cc.ralnero.smarthome.AreaDetailPage;
import cc.ralnero.smarthome.AreaPage;
import cc.ralnero.smarthome.ContainerPage;
import cc.ralnero.smarthome.CurtainPage;
import cc.ralnero.smarthome.DeviceListPage;
import cc.ralnero.smarthome.DeviceSelectionPage;
import cc.ralnero.smarthome.HelpPage;
import cc.ralnero.smarthome.HomePage;
import cc.ralnero.smarthome.LightPage;
import cc.ralnero.smarthome.LocalSceneConfigPage;
import cc.ralnero.smarthome.LocalSceneSelectionPage;
import cc.ralnero.smarthome.LoginPage;
import cc.ralnero.smarthome.PasswordModificationPage;
import cc.ralnero.smarthome.PasswordRecoveryPage;
import cc.ralnero.smarthome.RegisterModPage;
import cc.ralnero.smarthome.RegisterPage;
import cc.ralnero.smarthome.SceneConfigPage;
import cc.ralnero.smarthome.ScenePage;
import cc.ralnero.smarthome.ServerConfigPage;
import cc.ralnero.smarthome.SystemPage;
import cc.ralnero.smarthome.UtilityPage;
import cc.ralnero.smarthome.WizardPageApConfig;
import cc.ralnero.smarthome.WizardPageModeSelection;
import cc.ralnero.smarthome.WizardPageServerConfig;
import cc.ralnero.smarthome.WizardPageWifiAutoLink;
import cc.ralnero.smarthome.WizardPageWifiConfig;
import cc.ralnero.smarthome.account.AccountInfo;
import cc.ralnero.smarthome.account.UserInfo;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.service.MessageService;

/**
 * Holds only static methods, and each call builds a fresh Intent, so calls share no state apart
 * from the login mode that the service starters write into AppContext.
 */
public final class IntentHelper {

	@Deprecated
	public static void goScenePage(Context context){
		Intent intent = new Intent(context, ScenePage.class);
		context.startActivity(intent);		
	}

	/**
	 * In this Activity form, the create or modify choice travels as the Intent action string
	 * rather than as the SceneConfigPage.Mode extra used by the Fragment overloads, and the result
	 * comes back to this Activity's onActivityResult with requestCode.
	 */
	@Deprecated
	public static void goSceneConfigPageForCreate(
			Activity context, int requestCode){
		Intent intent = new Intent(context, SceneConfigPage.class);
		intent.setAction("cc.ralnero.smarthome.action.ACTION_SCENE_CREATE");
		context.startActivityForResult(intent, requestCode);
	}
	/**
	 * Starting through the Fragment sends the result to that fragment's onActivityResult. The
	 * fragment must be attached, because getActivity() supplies the package context for the
	 * explicit Intent.
	 */
	public static void goSceneConfigPageForCreate(Fragment fragment, int requestCode){
		Intent intent = new Intent(fragment.getActivity(), SceneConfigPage.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_SCENE_CONFIG_MODE", SceneConfigPage.Mode.CREATE);
		fragment.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Same as the create variant, but with Mode.MODIFY plus the scene to edit under
	 * BUNDLE_KEY_SCENE_ID, which is also the key the deprecated Activity variant uses.
	 */
	public static void goSceneConfigPageForModify(Fragment fragment, int requestCode, int sceneId){
		Intent intent = new Intent(fragment.getActivity(), SceneConfigPage.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_SCENE_CONFIG_MODE", SceneConfigPage.Mode.MODIFY);
		intent.putExtra("BUNDLE_KEY_SCENE_ID", sceneId);	
		fragment.startActivityForResult(intent, requestCode);

	}

	@Deprecated
	public static void goSceneConfigPageForModify(
			Activity context, int requestCode, int sceneId){
		Intent intent = new Intent(context, SceneConfigPage.class);
		intent.setAction("cc.ralnero.smarthome.action.ACTION_SCENE_MODIFY");
		intent.putExtra("BUNDLE_KEY_SCENE_ID", sceneId);	
		context.startActivityForResult(intent, requestCode);
	}	

	/**
	 * Every entry of extras is copied into the Intent, so the caller decides what
	 * DeviceSelectionPage receives; the chosen devices come back through onActivityResult with
	 * requestCode.
	 */
	public static void goDeviceSelectionPage(Activity context, int requestCode, Bundle extras){
		Intent intentToGetDevices = new Intent(context, DeviceSelectionPage.class);
		intentToGetDevices.putExtras(extras);
		context.startActivityForResult(intentToGetDevices, requestCode);
	}
	
	public static void goDeviceListPage(Activity context){
		Intent intent = new Intent(context, DeviceListPage.class);
		// With CLEAR_TOP, if DeviceListPage is already in the task, the activities above it are
		// finished and it is brought to the front, so it is not pushed a second time; the later
		// launches use the flag for the same reason.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goUtilityPage(Context context){
		Intent intent = new Intent(context, UtilityPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goAreaPage(Context context){
		Intent intent = new Intent(context, AreaPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Deprecated
	public static void goLightPage(Context context) {
		Intent intent = new Intent(context, LightPage.class);
		context.startActivity(intent);
	}	
	
	/**
	 * Area id and name go under the short keys AREA_ID and AREA_NAME rather than the
	 * package-prefixed keys used elsewhere, so the reading page has to use exactly these strings.
	 */
	public static void goAreaDetailPage(Context context, int areaId, String areaName){
		Intent intent = new Intent(context, AreaDetailPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("AREA_ID", areaId);
		intent.putExtra("AREA_NAME", areaName);		
		context.startActivity(intent);
	}

	/**
	 * Activity form of the Fragment overload below: both send the area id under the same key and
	 * differ only in which component receives the result for requestCode.
	 */
	@Deprecated
	public static void goAreaConfigPage(Activity context, int requestCode, int areaId){
		Intent intent = new Intent(context, AreaConfigPage.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_KEY_AREA_ID", areaId);
		context.startActivityForResult(intent, requestCode);
	}
	public static void goAreaConfigPage(Fragment fragment, int requestCode, int areaId){
		Intent intent = new Intent(fragment.getActivity(), AreaConfigPage.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_KEY_AREA_ID", areaId);
		fragment.startActivityForResult(intent, requestCode);
	}
	
	
	public static void goCurtainPage(Context context) {
		Intent intent = new Intent(context, CurtainPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void goSystemPage(Context context) {
		Intent intent = new Intent(context, SystemPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goAboutPage(Context context){
		Intent intent = new Intent(context, AboutPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goHelpPage(Context context){
		Intent intent = new Intent(context, HelpPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * 进入手动配网wifi设置页
	 * @param context
	 * @param isWireless
	 */
	public static void goWizardPageWifiConfig(Activity context, boolean isWireless, String serverIp, int serverPort){
		// Marks the flow as connecting to a server and passes that server's address and port. The
		// two-argument overload sends false and no address, so ip and port are present only when
		// this flag is true.
		Intent intent = new Intent(context, WizardPageWifiConfig.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_ISWIRELESS", isWireless);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_IF_CONNECT_TO_SERVER", true);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_SERVER_IP", serverIp);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_SERVER_PORT", serverPort); 
		context.startActivity(intent);
	}
	
	/**
	 * 新开一个界面，而不是在之前的界面
	 * @param context
	 */
	public static void goWizardPageWifiConfig(Activity context, boolean isWireless){
		Intent intent = new Intent(context, WizardPageWifiConfig.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_ISWIRELESS", isWireless);
		// False here, and no ip or port extras follow, unlike the four-argument overload.
		intent.putExtra("cc.ralnero.smarthome.EXTRA_IF_CONNECT_TO_SERVER", false);
		context.startActivity(intent);
	}	
	
	public static void goWizardPageWifiAutoLink(Context context){
		Intent intent = new Intent(context, WizardPageWifiAutoLink.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goWizardPageModeSelection(Context context){
		Intent intent = new Intent(context, WizardPageModeSelection.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}	
	
	public static void goWizardPageApConfig(Context context){
		Intent intent = new Intent(context, WizardPageApConfig.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}	
	
	/**
	 * Opens the same WizardPageWifiConfig as the two goWizardPageWifiConfig methods but adds no
	 * extras, so neither the wireless flag nor the connect-to-server flag is present in this
	 * Intent.
	 */
	public static void goWizardPageClientConfig(Context context){
		Intent intent = new Intent(context, WizardPageWifiConfig.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}	
	
	
	public static void goWizardPageServerConfig(Context context, boolean isWireless){
		Intent intent = new Intent(context, WizardPageServerConfig.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// isWireless goes under the same EXTRA_ISWIRELESS key that the WifiConfig launches use, so
		// the choice can be carried from one wizard step to the next.
		intent.putExtra("cc.ralnero.smarthome.EXTRA_ISWIRELESS", isWireless);
		context.startActivity(intent);
	}
	
	public static void goHomePage(Context context){
		Intent intent = new Intent(context, HomePage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goRegisterPage(Context context){
		Intent intent = new Intent(context, RegisterPage.class);		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * 进入某一个页面
	 * @param context
	 * @param whichFragment
	 */
	public static void goContainerPage(Context context, int whichFragment){
		Intent intent = new Intent(context, ContainerPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// whichFragment is forwarded as is; no range or value check happens here.
		intent.putExtra("cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT", whichFragment);
		
		context.startActivity(intent);
	}
	
	public static void goServerSettingPage(Context context){
		Intent intent = new Intent(context, ServerConfigPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		context.startActivity(intent);		
	}
	
	public static void goPasswordModificationPage(Context context){
		Intent intent = new Intent(context, PasswordModificationPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);		
	}
	
	public static void goRegisterModPagePage(Context context){
		Intent intent = new Intent(context, RegisterModPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);		
	}	
	
	
	/**
	 * Unlike the bare overload above, this one also hands the account and user objects to
	 * RegisterModPage under EXTRA_ACCOUNT_INFO and EXTRA_USER_INFO.
	 */
	public static void goRegisterModPagePage(Context context, AccountInfo accountInfo, UserInfo userInfo){
		Intent intent = new Intent(context, RegisterModPage.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_ACCOUNT_INFO", accountInfo);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_USER_INFO", userInfo);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);		
	}	
	
	public static void goLoginPage(Context context) {
		Intent intent = new Intent(context, LoginPage.class);
		// NEW_TASK together with CLEAR_TASK finishes every activity in the target task before
		// LoginPage starts, which makes it the task's root, so Back cannot return to earlier
		// screens. NEW_TASK also lets this be called with a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void goPasswordRecoveryPage(Context context) {
		Intent intent = new Intent(context, PasswordRecoveryPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void goAgreementPage(Context context){
		Intent intent = new Intent(context, AgreementPage.class);
		context.startActivity(intent);		
	}
	
	public static void goLocalScenePage(Context context){
		// Opens LocalSceneConfigPage without type, ids, actions or area name, unlike
		// goLocalSceneConfigPage below, which fills all five of those extras.
		Intent intent = new Intent(context, LocalSceneConfigPage.class);
		context.startActivity(intent);	
	}
	
	public static void goLocalSceneSelectionPage(Context context){
		Intent intent = new Intent(context, LocalSceneSelectionPage.class);
		context.startActivity(intent);	
	}
	
	public static void goLocalSceneConfigPage(Context context, CliPtlDevType sceneType, int switchId, 
			int sceneId, CliPtlSceneActions sceneActions, String areaName){
		// Passes device type, switch id, scene id, scene actions and area name; the ForResult
		// variant sends the identical set of keys.
		Intent intent = new Intent(context, LocalSceneConfigPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_TYPE", sceneType);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_SWITCH_ID", switchId);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID", sceneId);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_CONFIG", sceneActions);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_AREA_NAME", areaName);
		context.startActivity(intent);	
	}
	
	public static void goLocalSceneConfigPageForResult(Activity context, CliPtlDevType sceneType, int switchId, 
			int sceneId, CliPtlSceneActions sceneActions, int requestCode, String areaName){
		// Same extras as goLocalSceneConfigPage; the result returns to this Activity's
		// onActivityResult with requestCode, which comes before areaName in the parameter list.
		Intent intent = new Intent(context, LocalSceneConfigPage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_TYPE", sceneType);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_SWITCH_ID", switchId);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID", sceneId);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_CONFIG", sceneActions);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_AREA_NAME", areaName);
		context.startActivityForResult(intent, requestCode);	
	}	
	
	public static void startLocalService(){
		// Uses the application context, so no Activity is needed. The mode is written to
		// AppContext before startService, so code reading AppContext already sees LOCAL while the
		// service is still being started.
		Context context = AppContext.getInstace().getApplicationContext();
		Intent intent = new Intent(context, MessageService.class);
		AppContext.getInstace().setLoginMode(AppContext.LoginMode.LOCAL);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_SERVICE_LOGIN_MODE", AppContext.LoginMode.LOCAL);
		context.startService(intent);
	}
	
	public static void startRemoteService(LoginInfo account){
		Context context = AppContext.getInstace().getApplicationContext();
		Intent intent = new Intent(context, MessageService.class);
		// Like startLocalService but in REMOTE mode, and it also hands the LoginInfo to the
		// service under EXTRA_REMOTE_LOGIN_ACCOUNT_INFO.
		AppContext.getInstace().setLoginMode(AppContext.LoginMode.REMOTE);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_SERVICE_LOGIN_MODE", AppContext.LoginMode.REMOTE);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_LOGIN_ACCOUNT_INFO", account);
		context.startService(intent);
	}
	
	public static boolean stopMsgService(){
		Context context = AppContext.getInstace().getApplicationContext();
		Intent intent = new Intent(context, MessageService.class);
		// Returns the result of stopService, which is true only if a running MessageService
		// matched this Intent; the login mode stored in AppContext is left unchanged.
		return context.stopService(intent);
	}
}
