package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK's client. The device's position is not rebuilt: each
 * requestLocation reports, through the listeners on the main thread, the city that the system
 * property "utourist.location.city" gives (e.g. 杭州市), and nothing when none is set.
 */
public class LocationClient {
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	/**
	 * The context is not used here, while the SDK's client needs it to bind its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Returns 0 when the request is taken, 1 when the client is not started. */
	public int requestLocation() {
		if (!mStarted) return 1;
		String city = System.getProperty("utourist.location.city");
		if (city == null || city.length() == 0) return 0;
		final BDLocation location = new BDLocation(mOption.mIsNeedAddress ? city : null);
		final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>(mListeners);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener l : listeners)
					l.onReceiveLocation(location);
			}
		});
		return 0;
	}
}
