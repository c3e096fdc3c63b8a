/*
 * Parses the server's version JSON into an immutable pair and lets it travel in a Parcel.
 * writeToParcel and createFromParcel must write and read the fields in the same order.
 */
package cc.ralnero.smarthome.update;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器上最新版本的信息: 版本号和安装包下载地址
 */
public class AppVersionInfo implements Parcelable {
	private static final String JSON_KEY_VERSION_CODE = "versionCode";
	private static final String JSON_KEY_DOWNLOAD_URL = "downloadUrl";

	public final int versionCode;
	public final String downloadUrl;

	public AppVersionInfo(int versionCode, String downloadUrl) {
		this.versionCode = versionCode;
		this.downloadUrl = downloadUrl;
	}

	/**
	 * 解析版本文件, 格式为{"versionCode":N,"downloadUrl":"..."}
	 * 
	 * @return 格式不正确时返回null
	 */
	public static AppVersionInfo parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			// A missing key or wrong type throws JSONException, so parse returns null rather than
			// a half-filled object. Extra keys are ignored.
			return new AppVersionInfo(obj.getInt(JSON_KEY_VERSION_CODE), obj.getString(JSON_KEY_DOWNLOAD_URL));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, hence 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel: the int first, then the string.
		dest.writeInt(versionCode);
		dest.writeString(downloadUrl);
	}

	public static final Parcelable.Creator<AppVersionInfo> CREATOR = new Parcelable.Creator<AppVersionInfo>() {
		@Override
		public AppVersionInfo createFromParcel(Parcel source) {
			return new AppVersionInfo(source.readInt(), source.readString());
		}

		@Override
		public AppVersionInfo[] newArray(int size) {
			return new AppVersionInfo[size];
		}
	};
}
