package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's response (see openapi.WXAPIFactory): the request's type and an
 * errCode, 0 for success.
 */
public class BaseResp {
	public int errCode;
	private int mType;

	public BaseResp(int type, int errCode) {
		mType = type;
		this.errCode = errCode;
	}

	public int getType() {
		return mType;
	}
}
