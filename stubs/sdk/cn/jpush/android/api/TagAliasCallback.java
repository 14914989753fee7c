package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush SDK's answer to setAlias (see JPushInterface): code 0 means the alias was
 * kept.
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
