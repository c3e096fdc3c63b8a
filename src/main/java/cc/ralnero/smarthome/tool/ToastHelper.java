/*
 * Wraps Toast for short messages. It must be called on a thread with a Looper, usually the main
 * thread.
 */
package cc.ralnero.smarthome.tool;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

	private ToastHelper() {
	}

	/**
	 * 以短时长显示一条提示
	 */
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
