/*
 * Keeps app-wide state for the chosen city and runs a periodic online-status refresh. setCity
 * writes the city values to preferences, and the getters read them back lazily, caching the name
 * and id in fields. A timer fires every 30 seconds and hands off to a main-thread handler. The
 * handler refreshes while a user is logged in and stops the timer once the user id reads 0. City
 * changes reach the UI only through the main activity registered with setMainActivity.
 */
package com.uu163.utourist;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import cn.jpush.android.api.JPushInterface;

import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.pgyersdk.crash.PgyCrashManager;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.user.LoginActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Application extends com.valrivio.common.application.Application {

	private String mCityName = null;

	private int mCityId = 0;

	private WeakReference<MainActivity> mWeakMainActivity = null;

	/* 在线状态定时刷新 */
	private Timer mRefreshTimer = null;

	private Handler mRefreshHandler = null;

	private TimerTask mRefreshTask = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, on the main thread, so ticks from the background Timer thread are
		// delivered back onto the main looper.
		mRefreshHandler = new RefreshHandler(this);

		// 蒲公英崩溃信息
		PgyCrashManager.register(this);

		// 设置缺省等待图标和页面动画
		this.setLoadingIcon(R.drawable.ic_launcher);
		this.setLoadAnimation(LoadIndicator.AnimationMode.Alpha);
		
		// JPush消息推送组件
		JPushInterface.setDebugMode(BuildConfig.DEBUG); 	// 测试时为true
		JPushInterface.init(this);
		
		setToastGravity(Gravity.CENTER);
		setToastOffsetY(0);
	}

	public void setCity(int cityId, String city, String spell, String figureUrl) {
		mCityName = city;
		mCityId = cityId;
		Utility.savePreference(this, new String[] { "cityId", "city", "spell", "figureUrl" },
				new String[] { String.valueOf(cityId), city, spell, figureUrl });
		// Notifies only after saving, so fragments reading preferences see the new values.
		dataChanged(BaseFragment.ChangeType.City);
	}

	public String getCity() {
		if (StrUtil.isBlank(mCityName)) {
			String[] values = Utility.readPreference(this, new String[] { "city" });
			mCityName = values[0];
			// The fallback name is cached in the field but never saved to preferences.
			if (StrUtil.isBlank(mCityName)) {
				mCityName = "自贡";
			}
		}
		return mCityName;
	}
	
	public int getCityId() {
		// 0 means not yet loaded; a missing or unparsable stored id leaves it 0, so preferences
		// are read again on every call.
		if (mCityId == 0) {
			String[] ss = Utility.readPreference(this, new String[] { "cityId" });
			try {
				mCityId = Integer.valueOf(ss[0]);
			} catch (Exception e) {
				mCityId = 0;
			}
		}
		return mCityId;
	}

	public String getCityFigure() {
		String[] values = Utility.readPreference(this, new String[] { "figureUrl" });
		return values[0];
	}

	public String getCitySpell() {
		String[] values = Utility.readPreference(this, new String[] { "spell" });
		return values[0];
	}

	public void setMainActivity(MainActivity activity) {
		mWeakMainActivity = new WeakReference<MainActivity>(activity);
	}

	public void dataChanged(BaseFragment.ChangeType changeType) {
		// Does nothing if no main activity was registered or it has already been collected.
		if (mWeakMainActivity != null && mWeakMainActivity.get() != null) {
			mWeakMainActivity.get().notifyDataChanged(changeType);
		}
	}

	public void startRefresh() {
		// Cancelling any earlier timer first keeps a single refresh loop running when this is
		// called twice.
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
			mRefreshTask = null;
		}
		mRefreshTask = new TimerTask() {
			@Override
			public void run() {
				mRefreshHandler.sendEmptyMessage(1);
			}
		};
		mRefreshTimer = new Timer();
		// Delay 0 runs the first tick at once, then one every 30,000 ms.
		mRefreshTimer.schedule(mRefreshTask, 0, 30 * 1000); // 30秒刷新一次
	}

	public void stopRefresh() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
			mRefreshTask = null;
		}
	}

	private static class RefreshHandler extends Handler {

		private WeakReference<Application> mWeakApplication = null;

		public RefreshHandler(Application application) {
			mWeakApplication = new WeakReference<Application>(application);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWeakApplication != null && mWeakApplication.get() != null) {
				Application thiz = mWeakApplication.get();
				long userId = LoginActivity.getUserId_2();
				// Each tick rechecks login; a user id of 0 ends the loop, so startRefresh must be
				// called again after the next login.
				if (userId == 0) {
					thiz.stopRefresh(); // 如果变成未登录状态，这里就自动停止了
				} else {
					Common.liveRefresh(userId, null);
				}
				super.handleMessage(msg);
			}
		}
	}
}
