/*
 * Checks a remote version-info JSON for a newer build and, if one is found, posts a notification
 * or shows a dialog, then downloads the APK into the app's external downloads folder and starts
 * the system installer. All work arrives as Intents whose int extra under the EXTRA_TYPE key picks
 * a check or a download, and is handled one at a time on the IntentService worker thread. The
 * static helpers build those Intents, with the same key strings, from the UI, from notifications
 * and from a repeating alarm. The download path stores its notification manager and builder in
 * instance fields that the progress and cancel helpers reuse.
 */
package cc.ralnero.smarthome.update;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppUpdateService extends IntentService {
	/**
	 * 7 days in milliseconds: 604,800,000 is computed in int arithmetic, which fits because it is
	 * below 2,147,483,647, and is then widened to long.
	 */
	private static final long VERSION_CHECK_INTERVAL = 1000 * 60 * 60 * 24 * 7; // week
	private static final int REQUEST_CODE_PROGRESS = 1;
	private static final int REQUEST_CODE_CHECK = 2;
	private static final int REQUEST_CODE_NEW_VERSION = 3;
	private static final int NOTIFICATION_ID_DOWNLOAD = 1;
	private static final int NOTIFICATION_ID_NEW_VERSION = 2;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;
	private static NotificationManager newVersionNotificationManager;
	private static final String VERSION_INFO_URL = "http://www.vendor.example/update/android.json";
	private final static String TAG = AppUpdateService.class.getSimpleName();
	public final static String EXTRA_URL = "EXTRA_URL";
	public static final int TYPE_CHECK = 0; // 检查
	public static final int TYPE_DOWNLOAD = 1; // 下载

	public AppUpdateService() {
		super("AppUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing type yields -1, which matches neither branch, so the Intent is ignored.
		int type = intent.getIntExtra("cc.ralnero.smarthome.EXTRA_TYPE", -1);
		if (type == TYPE_CHECK) {
			check();
		}
		else if (type == TYPE_DOWNLOAD) {
			// The key says URL, but the extra holds a whole AppVersionInfo parcelable, as put by
			// startDownload and notifyNewVserion.
			AppVersionInfo versionInfo = intent
					.getParcelableExtra("cc.ralnero.smarthome.EXTRA_URL");
			if (versionInfo != null && versionInfo.downloadUrl != null) {
				// Removes the "new version" notification before the download starts, so the
				// progress notification is the only one left.
				cancelNewVersionNotification();
				download(versionInfo, 3000, 2000);
			}
		}
	}

	@Deprecated
	private void checkAndReschedule() {
		long now = System.currentTimeMillis();
		long lastCheckTime = Setting.getLastVersionCheckTime();
		LogHelper.i(TAG, "checkAndReschedule");
		if (AppContext.getInstace().isWifiConnected()) {
			AppVersionInfo versionInfo = fetchVerionInfo();
			if (versionInfo != null) {
				Setting.setLastVersionCheckTime(now);
				Setting.setNewVersionCode(versionInfo.versionCode);
				if (AppContext.getInstace().getVersionCode() < versionInfo.versionCode) {
					notifyNewVserion(versionInfo, AppContext.getInstace());
				}
			}
		}
		Intent i = new Intent(AppContext.getInstace(),
				AppUpdateService.class);
		i.putExtra("cc.ralnero.smarthome.EXTRA_TYPE", TYPE_CHECK);
		PendingIntent pendingIntent = PendingIntent.getService(AppContext.getInstace(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + VERSION_CHECK_INTERVAL,
				pendingIntent);
	}

	private void check() {
		LogHelper.i(TAG, "checkAndReschedule");
		// Checks are skipped entirely when not on Wi-Fi, and nothing is recorded in that case.
		if (AppContext.getInstace().isWifiConnected()) {
			AppVersionInfo versionInfo = fetchVerionInfo();
			if (versionInfo != null) {
				// The check time and remote version code are saved after any successful fetch,
				// even when the remote build is not newer; the user is notified only when it is.
				Setting.setLastVersionCheckTime(System.currentTimeMillis());
				Setting.setNewVersionCode(versionInfo.versionCode);
				if (AppContext.getInstace().getVersionCode() < versionInfo.versionCode) {
					notifyNewVserion(versionInfo, AppContext.getInstace());
				}
			}
		}
	}

	private static String getDownloadDir() {
		// The app's own folder, not the public one where any app may leave a file under this name
		File dir = AppContext.getInstace().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// getExternalFilesDir returns null when external storage is unavailable.
		return dir == null ? null : dir.getPath();
	}

	private void download(AppVersionInfo verionInfo, int connTimeout,
			int readTimeout) {

		String downloadUrl = verionInfo.downloadUrl;
		int versionCode = verionInfo.versionCode;
		boolean needDownload = true;
		// The file is named after the version code, so a later run for the same version finds the
		// earlier file and can reuse it.
		File local = new File(getDownloadDir(), "iNod_" + versionCode + ".apk");
		final String filePath = local.getPath();
		HttpURLConnection urlCon = null;
		try {
			URL url = new URL(downloadUrl);
			// This first connection is used only for the status code and Content-Length; the body
			// is read later through a second request made by url.openStream().
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setConnectTimeout(connTimeout);
			urlCon.setReadTimeout(readTimeout);

			int statusCode = urlCon.getResponseCode();

			if (statusCode == HttpURLConnection.HTTP_OK) {
				showProgress();
				long totalBytes = urlCon.getContentLength();
				long receivedBytes = 0;

				// A file already on disk whose size equals Content-Length counts as complete and
				// is not fetched again.
				if (local.exists() && local.isFile()
						&& local.length() == totalBytes) {
					needDownload = false;
					receivedBytes = totalBytes;
				}
				if (needDownload) {
					BufferedInputStream in = new BufferedInputStream(
							url.openStream());
					try {
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(local));
						try {
							byte data[] = new byte[8196];
							int count;
							while ((count = in.read(data)) != -1) {
								out.write(data, 0, count);
								receivedBytes += count;
								// The percentage is worked out from the bytes received so far. For
								// example, 4,096 of 8,192 bytes gives 50. The notification is
								// updated after every chunk that is read.
								int p = (int) ((100.0 * receivedBytes) / totalBytes);
								updateProgress(p);
							}
							out.flush();
						}
						finally {
							out.close();
						}
					}
					finally {
						in.close();
					}
				}

				// check local file
				if (receivedBytes >= totalBytes) {
					cancelDownloadNotification();
					installApk(filePath);
				}
			}
		}
		catch (MalformedURLException e) {
			// The URL is parsed before showProgress, so on this path there is no progress
			// notification to cancel.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			cancelDownloadNotification();
		}
		finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
	}

	private void showProgress() {
		// Sets the fields that updateProgress and cancelDownloadNotification depend on; before
		// this call, both do nothing.
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty Intent is used, so tapping the progress notification has no target.
		PendingIntent contentIntent = PendingIntent.getService(this,
				REQUEST_CODE_PROGRESS, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_download).setProgress(100, 0, false)
				.setContentTitle("iNod客户端下载中...").setContentText("已下载0%")
				.setContentIntent(contentIntent);

		mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD, mBuilder.build());
	}

	private void updateProgress(int progress) {
		// The guard makes progress updates a no-op until showProgress has created the manager.
		if (mNotifyManager != null && mNotifyManager != null) {
			mBuilder.setProgress(100, progress, false).setContentText(
					"已下载" + progress + "%");

			mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD, mBuilder.build());
		}
	}

	private void cancelDownloadNotification() {
		if (mNotifyManager != null) {
			mNotifyManager.cancel(NOTIFICATION_ID_DOWNLOAD);
		}
	}

	private void installApk(String filePath) {
		// 通过Intent安装APK文件
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		// The activity is started from a Service context, so a new task is needed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/** Asks the user whether to upgrade the app now. Call only from UI thread. */
	public static void showUpdateDialog(final Context context,final AppVersionInfo versionInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("iNod有新版本，是否现在升级？");

		// Set up the buttons
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download runs in the service, not in the dialog's Activity, so dismissing or
				// leaving the screen does not stop it.
				startDownload(context,versionInfo);
			}
		});
		builder.setNegativeButton("以后再说", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public static void startDownload(final Context context, AppVersionInfo versionInfo){
		// The extra keys must match the ones read in onHandleIntent.
		Intent i = new Intent(context, AppUpdateService.class);
		i.putExtra("cc.ralnero.smarthome.EXTRA_TYPE", TYPE_DOWNLOAD);
		i.putExtra("cc.ralnero.smarthome.EXTRA_URL", versionInfo);
		context.startService(i);
	}

	public static AppVersionInfo fetchVerionInfo() {
		// The URL stored in Setting is used, with the built-in address as the default. This call
		// does blocking network I/O, and both callers shown run it off the UI thread. It returns
		// null for any fetch failure, otherwise whatever AppVersionInfo.parse gives.
		String jsonString = fetchJSONString(Setting.getVersionInfoUrl(VERSION_INFO_URL), 3000, 2000);
		if (jsonString != null) {
			return AppVersionInfo.parse(jsonString);
		}
		else {
			return null;
		}
	}

	private static String fetchJSONString(String targetURL, int connTimeout,
			int readTimeout) {
		// Each line read gets a trailing "\n", so the result ends with a newline.
		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlCon = null;
		try {
			URL url = new URL(targetURL);
			urlCon = (HttpURLConnection) url.openConnection();
			urlCon.setConnectTimeout(connTimeout);
			urlCon.setReadTimeout(readTimeout);

			int statusCode = urlCon.getResponseCode();
			// Any status other than 200 falls through to the final return null.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(url.openStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				}
				finally {
					reader.close();
				}
				return sb.toString();
			}
		}
		catch (MalformedURLException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
		finally {
			if (urlCon != null) {
				urlCon.disconnect();
			}
		}
		return null;
	}

	public static void notifyNewVserion(AppVersionInfo versionInfo,
			Context context) {
		// Kept in a static field so that cancelNewVersionNotification can remove this notification
		// later within the same process.
		newVersionNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("iNod发现新版本").setContentText("点击下载新版本");

		Intent intent = new Intent(context, AppUpdateService.class);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_TYPE", TYPE_DOWNLOAD);
		intent.putExtra("cc.ralnero.smarthome.EXTRA_URL", versionInfo);
		PendingIntent contentIntent = PendingIntent.getService(context,
				REQUEST_CODE_NEW_VERSION, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		// Auto-cancel removes the notification when it is tapped, and onHandleIntent also cancels
		// it.
		builder.setAutoCancel(true);
		Notification n = builder.build();
		
		newVersionNotificationManager.notify(NOTIFICATION_ID_NEW_VERSION, n);
	}
	
	private static void cancelNewVersionNotification() {
		// This is a no-op if no notification was posted in this process, because the static
		// manager is still null.
		if (newVersionNotificationManager != null) {
			newVersionNotificationManager.cancel(NOTIFICATION_ID_NEW_VERSION);
		}
	}

	/**
	 * 安排周期任务
	 * @param context
	 */
	public static void scheduleVersionCheckTask(Context context) {
		// pending intent
		Intent i = new Intent(context, AppUpdateService.class);
		i.putExtra("cc.ralnero.smarthome.EXTRA_TYPE", TYPE_CHECK);
		// Uses a fixed request code with FLAG_UPDATE_CURRENT, so calling this again replaces the
		// existing alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(
				AppContext.getInstace(), REQUEST_CODE_CHECK, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// schedule
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, and inexact repeating lets the system batch alarms. The
		// first check is due right away, then about weekly.
		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis(), VERSION_CHECK_INTERVAL,
				pendingIntent);
	}
}
