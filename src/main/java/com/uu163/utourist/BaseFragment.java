/*
 * Base fragment that keeps its host activity typed as T and requires each subclass to react to
 * change notifications.
 */
package com.uu163.utourist;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * 所有栏目的Fragment 的基类，支持泛型参数
 * 使用泛型T主要是为了建立Fregment与Activity的双向关系
 * 在Fregment中拿到Acitivty的引用
 */
public abstract class BaseFragment<T extends Activity> extends Fragment {

	protected T mActivity = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast is unchecked, so a host of another type fails only where mActivity is used as
		// T.
		mActivity = (T) activity;
	}

	// 通知Fregment进行更新
	public abstract void dataChanged(ChangeType changeType);

	public enum ChangeType {
		Update, City, User, Smile, Resume, Pause
	}
}
