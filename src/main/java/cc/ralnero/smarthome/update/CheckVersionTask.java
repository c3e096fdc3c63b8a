/*
 * Runs a version check on an AsyncTask. It fetches the version info in the background, then on the
 * UI thread reacts according to MODE: show the upgrade dialog, post the new-version notification,
 * or start the download at once. Only FOREGROUND mode shows toasts, which report an up-to-date app
 * or a failed fetch. The Activity is held weakly, so a finished Activity simply drops the result.
 */
package cc.ralnero.smarthome.update;

import android.app.Activity;
import android.os.AsyncTask;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.LogHelper;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.lang.ref.WeakReference;

public final class CheckVersionTask extends AsyncTask<Void, Void, AppVersionInfo> {

	private final static String TAG = CheckVersionTask.class.getSimpleName();
	private final MODE mode;
	private WeakReference<Activity> mContext;

	public static enum MODE {
		FOREGROUND, BACKGROUND_NOTIFY, BACKGROUND_DOWNLOAD;
	}

	public CheckVersionTask(Activity context, MODE mode) {
		LogHelper.i(TAG, "cons");
		mContext = new WeakReference<Activity>(context);
		this.mode = mode;
	}

	@Override
	protected AppVersionInfo doInBackground(Void... params) {
		LogHelper.i(TAG, "doInBackground");
		AppVersionInfo versionInfo = AppUpdateService.fetchVerionInfo();
		return versionInfo;
	}

	@Override
	protected void onPostExecute(AppVersionInfo result) {
		LogHelper.i(TAG, "onPostExecute");
		if (result != null) {
			// A remote version equal to the installed one counts as up to date. Unlike
			// AppUpdateService.check, the version code and check time are saved here only when the
			// remote version is newer.
			if (result.versionCode > AppContext.getInstace().getVersionCode()) {
				Setting.setNewVersionCode(result.versionCode);
				Setting.setLastVersionCheckTime(System.currentTimeMillis());
				switch (mode) {
				case FOREGROUND:
					Activity context = mContext.get();
					if (context != null) {
						// onPostExecute runs on the UI thread, which meets showUpdateDialog's rule
						// that it be called from the UI thread.
						AppUpdateService.showUpdateDialog(context, result);
					}
					break;
				case BACKGROUND_NOTIFY:
					context = mContext.get();
					if (context != null) {
						AppUpdateService.notifyNewVserion(result, context);
					}
					break;
				case BACKGROUND_DOWNLOAD:
					context = mContext.get();
					if (context != null) {
						AppUpdateService.startDownload(context, result);
					}
					break;
				}
			}
			else{
				if (MODE.FOREGROUND.equals(mode)) {
					Activity context = mContext.get();
					if (context != null) {
						ToastHelper.show(context, "当前已经是最新版本");
					}
				}
			}
		}
		else {
			// A null result means the fetch failed, because of the network, a non-200 status or
			// the parsing.
			if(MODE.FOREGROUND.equals(mode)){
				Activity context = mContext.get();
				if (context != null) {
					ToastHelper.show(context, "请检查网络");
				}
			}
		}
	}

}
