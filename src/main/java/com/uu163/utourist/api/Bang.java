/*
 * Builds one JSON argument object per request and passes it to JsonInvoke.asyncInvoke, together
 * with a remote method name from the common, mall and bbm groups and the caller's listener. The
 * methods share no state and can be called in any order, and each returns void, so results can
 * only come back through the listener. Every method wraps both building and dispatch in try/catch,
 * so a thrown exception reaches the listener's onNG(false, message) instead of the caller. When
 * the listener is null, that exception is simply dropped.
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

public class Bang {

    /**
     * Asks for the ads at one fixed position for a city. The requested height is derived from the
     * width rather than passed in.
     */
    public static void listAd(int adSize, int cityId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("posCode", "APP.BBM.Index.Top");
            args_obj.put("adCode", "");
            args_obj.put("adWith", adSize);
            // Takes 40% of the width and truncates it toward zero: adSize 500 gives 200, and 333
            // gives 133.2, which becomes 133.
            args_obj.put("adHeight", (int)(adSize*0.4D));
            args_obj.put("cityId", cityId);
            JsonInvoke.asyncInvoke("common.listAd", args_obj, onResultListener);
        } catch (Exception ex) {
            // Catches exceptions from building the JSON and from asyncInvoke itself, and reports
            // them with false and the exception's toString text. With a null listener nothing is
            // reported.
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * Fetches one page of 15 products for a city. The productType value "O" is the same one
     * getProduct and bookProduct send.
     */
    public static void listProduct(int cityId, int figureSize, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("cityId", cityId);
            args_obj.put("productType", "O");
            args_obj.put("figureWidth", figureSize);
            // Multiplies before dividing in integer math, so the height is three quarters of the
            // width, truncated: 300 gives 225, and 250 gives 750/4 = 187.
            args_obj.put("figureHeight", figureSize*3/4);
            args_obj.put("pageIndex", pageIndex);
            args_obj.put("pageSize", 15);
            JsonInvoke.asyncInvoke("mall.listProduct", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void getProduct(int productId, int figureSize, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("productType", "O");
            args_obj.put("productId", productId);
            args_obj.put("figureWidth", figureSize);
            args_obj.put("figureHeight", figureSize*3/4);
            JsonInvoke.asyncInvoke("mall.getProduct", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * Sends to mall.createProductOrder. The uid, count and mobile string are forwarded exactly as
     * given.
     */
    public static void bookProduct(long uid, int productId, int productCount, String mobile, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("productType", "O");
            args_obj.put("productId", productId);
            args_obj.put("productCount", productCount);
            args_obj.put("mobile", mobile);
            JsonInvoke.asyncInvoke("mall.createProductOrder", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void getBalance(long uid, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            JsonInvoke.asyncInvoke("bbm.getBalance", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * Uses a fixed page size of 15. pageIndex is forwarded unchanged, so whether numbering starts
     * at 0 or 1 is up to the caller and the server.
     */
    public static void listRecord(long uid, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            JsonInvoke.asyncInvoke("bbm.listRecord", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * The amount is sent as a plain int, with no range or sign check here.
     */
    public static void recharge(long uid, int money, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("money", money);
            JsonInvoke.asyncInvoke("bbm.recharge", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * orderNo and orderType are forwarded as given, without validation.
     */
    public static void pay(long uid, String orderNo, String orderType, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("orderNo", orderNo);
            args_obj.put("orderType", orderType);
            JsonInvoke.asyncInvoke("bbm.pay", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

}
