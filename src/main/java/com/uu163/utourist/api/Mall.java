/*
 * Builds the params for each hall and service-card request and passes them to
 * JsonInvoke.asyncInvoke, so results arrive later on the main thread. Paged lists always ask for
 * 15 rows. If building the params throws, the listener gets onNG(false, the exception text) at
 * once on the calling thread instead.
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

import com.uu163.utourist.api.JsonInvoke.OnResultListener;

/**
 * Hall and service-card calls. The two ad lists use common.listAd as Bang.listAd does, with their
 * own posCode.
 */
public class Mall {
	/** The hall page's ads. */
	public static void listAd(int adSize, int cityId, OnResultListener listener) {
		listAd("APP.Business.Index", adSize, cityId, listener);
	}
	
	/** The service-card page's ads. */
	public static void listVenderAd(int adSize, int cityId, OnResultListener listener) {
		listAd("APP.Coupon.Index", adSize, cityId, listener);
	}
	
	/**
	 * Shared by both ad lists. adCode is always empty, and the requested height is 40% of adSize,
	 * truncated: 720 gives adHeight 288, and 333 gives 133.2, sent as 133.
	 */
	private static void listAd(String posCode, int adSize, int cityId, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("posCode", posCode);
			params.put("adCode", "");
			params.put("adWith", adSize);
			params.put("adHeight", (int)(adSize*0.4D));
			params.put("cityId", cityId);
			JsonInvoke.asyncInvoke("common.listAd", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void hallCatalog(OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// No filters: the request carries an empty params object {}.
			JsonInvoke.asyncInvoke("mall.listVendorType", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void hallVender(int catalogId, int cityId, int pageIndex, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("typeId", catalogId);
			params.put("cityId", cityId);
			// The page size is fixed, and pageIndex is sent unchanged.
			params.put("pageSize", 15);
			params.put("pageIndex", pageIndex);
			JsonInvoke.asyncInvoke("mall.listVendor", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void cardDistrict(int cityId, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("cityId", cityId);
			JsonInvoke.asyncInvoke("mall.listDistrict", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void cardVender(int districtId, int cityId, int pageIndex, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// Both the district and the city are sent, to mall.listCardVendor rather than
			// mall.listVendor.
			params.put("districtId", districtId);
			params.put("cityId", cityId);
			params.put("pageSize", 15);
			params.put("pageIndex", pageIndex);
			JsonInvoke.asyncInvoke("mall.listCardVendor", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void getVendor(int vendorId, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("vendorId", vendorId);
			JsonInvoke.asyncInvoke("mall.getVendor", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void remarkVendor(long uid, int vendorId, String remark, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			params.put("vendorId", vendorId);
			params.put("remark", remark);
			JsonInvoke.asyncInvoke("mall.remarkVendor", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	/**
	 * The dates, name and mobile are sent exactly as the caller formatted them.
	 */
	public static void bookCoupon(long uid, int couponId, String startDate, String endDate, String name, String mobile, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			params.put("couponId", couponId);
			params.put("startDate", startDate);
			params.put("endDate", endDate);
			params.put("name", name);
			params.put("mobile", mobile);
			JsonInvoke.asyncInvoke("mall.createCouponOrder", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
}
