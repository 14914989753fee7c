/*
 * Builds JSON requests for posts, guide documents, weather and tips (donations), and dispatches
 * each through JsonInvoke.asyncInvoke with the caller's listener. Caller-side enums and int
 * constants are turned into the strings the server expects before sending. Every method reports a
 * thrown exception to a non-null listener as onNG(false, message).
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

public class City {
    /**
     * Valid guideType values for cityGuides, where any value other than TravelGuide is treated as
     * HistoryCulture.
     */
    public final static int TravelGuide = 0;
    public final static int HistoryCulture = 1;

    /**
     * Each constant is mapped to a sort string in cityNotes, so adding a constant without a
     * matching case sends no sort key at all.
     */
    public enum OrderType
    {
        newest, hotest, topest
    }

    public static void cityNotes(int cityId, OrderType orderType, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            // Sends uid 0 to common.listPost and filters by city. selfNotes calls the same method
            // with the real uid and no city.
            args_obj.put("uid", 0);
            args_obj.put("cityId", cityId);
            // A null orderType makes the switch throw a NullPointerException, which the catch
            // below passes to onNG.
            switch (orderType)
            {
                case newest:args_obj.put("sort", "latest");break;
                case hotest:args_obj.put("sort", "count");break;
                case topest:args_obj.put("sort", "top");break;
            }
            JsonInvoke.asyncInvoke("common.listPost", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void selfNotes(long uid, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            args_obj.put("uid", uid);
            JsonInvoke.asyncInvoke("common.listPost", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void readNotes(int postId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("postId", postId);
            JsonInvoke.asyncInvoke("common.getPost", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void applaudNotes(int postId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("postId", postId);
            // Uses the strategy.proPost method, although reading a post goes through
            // common.getPost.
            JsonInvoke.asyncInvoke("strategy.proPost", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void rewardNotes(long uid, int postId, int score, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("donationType", "TSD");
            // The post id is sent as text, so 42 becomes "42". The type "TSD" separates these tips
            // from Friend.reward's "TFD" on the same bbm.donation method.
            args_obj.put("donationTag", String.valueOf(postId));
            args_obj.put("score", score);
            JsonInvoke.asyncInvoke("bbm.donation", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void cityGuides(int cityId, int guideType, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            // Requests a single first page of 150 documents; there is no paging parameter.
            args_obj.put("pageSize", 150);
            args_obj.put("pageIndex", 1);
            args_obj.put("cityId", cityId);
            // Only 0 selects TravelGuide; any other value, such as 5, is sent as HistoryCulture.
            args_obj.put("modCode", guideType==TravelGuide ? "TravelGuide" : "HistoryCulture");
            JsonInvoke.asyncInvoke("common.listDoc", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void cityGuide(int guideId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("docId", guideId);
            JsonInvoke.asyncInvoke("common.getDoc", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void getWeather(String cityName, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("cityName", cityName);
            JsonInvoke.asyncInvoke("common.getWeather", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

}
