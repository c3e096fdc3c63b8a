/*
 * Stand-in for the TagAliasCallback of the JPush push SDK, which no registry serves. Only the
 * member the app implements.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** Answer to JPushInterface.setAliasAndTags; code 0 means the alias and tags were set. */
	void gotResult(int code, String alias, Set<String> tags);
}
