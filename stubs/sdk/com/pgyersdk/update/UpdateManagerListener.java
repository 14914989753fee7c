package com.pgyersdk.update;

/**
 * Stand-in for the Pgyer SDK's update check answer (see PgyUpdateManager).
 */
public interface UpdateManagerListener {
	void onUpdateAvailable(String result);
	void onNoUpdateAvailable();
}
