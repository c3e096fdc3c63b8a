/*
 * Stand-in for JPushInterface of the JPush push SDK, which no registry serves and whose service
 * can't be reached. Only the members the app calls, plus the names of the custom-message
 * broadcast. It keeps the alias and tags it is given, uses no network and delivers nothing by
 * itself.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	/** Action of the broadcast that carries a custom message. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** Extra holding the custom message's text. */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static String alias;
	private static Set<String> tags = Collections.emptySet();

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	/**
	 * Keeps the alias and tags and answers the callback with code 0. A null alias or tags leaves
	 * the kept value unchanged.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
		}
		if (callback != null) {
			callback.gotResult(0, JPushInterface.alias, JPushInterface.tags);
		}
	}

	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}

	/** The stand-in posts no notifications, so there is none to clear. */
	public static void clearAllNotifications(Context context) {
	}
}
