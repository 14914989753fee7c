/*
 * Builds small JSON requests for city lookup, category lists, the app ad entry and a user refresh,
 * then dispatches each through JsonInvoke.asyncInvoke with the caller's listener. The three
 * category methods differ only in the parent identifier they send to common.listCat. Every method
 * reports a thrown exception to a non-null listener as onNG(false, message).
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

public class Common {

    public static void getCity(String cityName, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("cityName", cityName);
            JsonInvoke.asyncInvoke("common.getCity", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listCity(JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            // Asks for page 1 with size 1000, fetching the city list in one request.
            args_obj.put("pageSize", 1000);
            args_obj.put("pageIndex", 1);
            JsonInvoke.asyncInvoke("common.listCity", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * listAges, listGoodats and listComplaint all call common.listCat and differ only in this
     * fixed parent identifier. The identifier must match the server's value exactly.
     */
    public static void listAges(JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("parent", "235a89dd-414c-4b30-959f-faaee27e4d9b");
            JsonInvoke.asyncInvoke("common.listCat", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listGoodats(JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("parent", "e8e2f9b3-37d8-48de-b269-97d26f4033a2");
            JsonInvoke.asyncInvoke("common.listCat", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listComplaint(JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("parent", "cdb0bb12-0c85-4663-a4cb-07d8321ccbd1");
            JsonInvoke.asyncInvoke("common.listCat", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listQrCode(JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            // Calls the same common.listAd method as the listAd methods in Bang and Friend, but
            // sends only adCode "APP", with no position code, size or city.
            args_obj.put("adCode", "APP");
            JsonInvoke.asyncInvoke("common.listAd", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * Sends only the uid to user.refresh.
     */
    public static void liveRefresh(long uid, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            JsonInvoke.asyncInvoke("user.refresh", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

}
