/*
 * Here init starts nothing, unlike the real JPush SDK, which starts its push service.
 */
package cn.jpush.android.api;

import java.util.Collections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the JPush push SDK's client API. The push service is not rebuilt, so nothing is ever
 * pushed; setAlias keeps the alias and answers through the callback on the main thread.
 */
public class JPushInterface {
	private static String sAlias = null;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		sAlias = alias;
		if (callback == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, Collections.<String>emptySet());
			}
		});
	}
}
