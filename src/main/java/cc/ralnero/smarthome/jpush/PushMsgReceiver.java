/*
 * Handles only the push SDK's message-received broadcast. It parses the text with PushMsgManager
 * and appends the content and time as one new record.
 */
package cc.ralnero.smarthome.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.ralnero.smarthome.db.DbHelper;
import cc.ralnero.smarthome.db.InfoDb;
import cc.ralnero.smarthome.tool.LogHelper;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives the push SDK's custom messages and stores each "call" message in InfoDb, where
 * InfoPage reads it.
 */
public class PushMsgReceiver extends BroadcastReceiver {
	private static final String TAG = PushMsgReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions delivered to this receiver fall through and are ignored.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
			// The raw text is logged before any check, so even dropped messages show up in the
			// log.
			LogHelper.i(TAG, "message: " + message);
			// The records live in the database of the gateway logged in to. Before any login no
			// database is open, and the message is dropped.
			if (message == null || DbHelper.getInstance(context) == null) {
				return;
			}
			// fetchPushMsg gives null for text it does not accept, and such a message is dropped
			// without a record.
			PushMsg pushMsg = PushMsgManager.fetchPushMsg(message);
			if (pushMsg != null) {
				InfoDb.insert(pushMsg.getContent(), pushMsg.getTime());
			}
		}
	}
}
