package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's entry. The billing service is not rebuilt: the API reports a WeChat
 * that can pay, and answers each request, on the main thread, with an onResp of the request's type
 * and errCode -1 (unpaid) to the handler last given to handleIntent. Only a test's own code may set
 * paid, to get errCode 0.
 */
public class WXAPIFactory {
	/** Set only by a test's own call; nothing in the app sets it. */
	public static boolean paid = false;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			private IWXAPIEventHandler mHandler = null;

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// The intent never holds an answer from WeChat; the handler gets the next one.
				mHandler = handler;
				return false;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0x22000001;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				final IWXAPIEventHandler handler = mHandler;
				// Before any handleIntent call, a request gets false and no answer, whereas the
				// SDK's sendReq needs no handler because WeChat answers through a new intent.
				if (handler == null) return false;
				final BaseResp resp = new BaseResp(req.getType(), paid ? 0 : -1);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.onResp(resp);
					}
				});
				return true;
			}
		};
	}
}
