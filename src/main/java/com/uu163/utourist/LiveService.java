/*
 * Bound service that pings the online-status API every minute for the user id set through its
 * binder, starting one second after it is created.
 */
package com.uu163.utourist;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.uu163.utourist.api.Common;

public class LiveService extends Service {
	
	private long mUserId = 0;
	
	private Handler mRefreshHandler = new Handler();
	
	private ILiveService.Stub iLiveService = new ILiveService.Stub() {
		
		@Override
		public void setupUser(long userId) {
			mUserId = userId;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		mRefreshHandler.postDelayed(mRefreshRunable, 1000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return iLiveService;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		mRefreshHandler.removeCallbacks(mRefreshRunable);
	}
	

	private Runnable mRefreshRunable = new Runnable() {

		@Override
		public void run() {
			// With no user set, the ping is skipped, but the loop keeps rescheduling itself until
			// onDestroy removes it.
			if (mUserId != 0)
				Common.liveRefresh(mUserId, null);
			mRefreshHandler.postDelayed(mRefreshRunable, 60 * 1000);
		}
	};

}
