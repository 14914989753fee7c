package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (see openapi.WXAPIFactory).
 */
public abstract class BaseReq {
	public abstract int getType();
}
