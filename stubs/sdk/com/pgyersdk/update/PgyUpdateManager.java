package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Pgyer SDK's update check. The update service is not rebuilt, so there is never
 * a newer version: register(activity) shows nothing, and register(activity, listener) answers
 * onNoUpdateAvailable on the main thread.
 */
public class PgyUpdateManager {
	public static void register(Activity activity) {
	}

	public static void register(Activity activity, final UpdateManagerListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoUpdateAvailable();
			}
		});
	}
}
