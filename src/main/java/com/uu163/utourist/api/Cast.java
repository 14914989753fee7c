/*
 * Builds JSON requests for the cast method group and dispatches them through
 * JsonInvoke.asyncInvoke, with the caller's listener receiving the outcome. homeCast and both
 * listCast overloads all call cast.listCast and differ only in the filter key and the paging they
 * send. Every method turns a thrown exception into onNG(false, message) on a non-null listener.
 */
package com.uu163.utourist.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cast {

    /**
     * Always asks for page 1 with five items for a city, a short fixed preview compared with the
     * 15-item pages of listCast.
     */
    public static void homeCast(int cityId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("cityId", cityId);
            args_obj.put("pageSize", 5);
            args_obj.put("pageIndex", 1);
            JsonInvoke.asyncInvoke("cast.listCast", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * Java picks between the two listCast overloads by the static argument type. A long selects
     * this per-user version, while an int selects the per-city one, so a user id held in an int
     * must be cast to long.
     */
    public static void listCast(long uid, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            JsonInvoke.asyncInvoke("cast.listCast", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listCast(int cityId, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("cityId", cityId);
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            JsonInvoke.asyncInvoke("cast.listCast", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    /**
     * Sends the castNewId parameter under the key maxCastId.
     */
    public static void tipCast(int cityId, int castNewId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("cityId", cityId);
            args_obj.put("maxCastId",  castNewId);
            JsonInvoke.asyncInvoke("cast.tipCast", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void proCast(int castId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("castId", castId);
            JsonInvoke.asyncInvoke("cast.proCast", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void addCast(long uid, int cityId, String castText, String[] imageList, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("cityId", cityId);
            args_obj.put("content", castText);
            // A null imageList throws here and ends up in onNG. An empty array leaves out the
            // imgList key entirely instead of sending an empty list.
            if (imageList.length>0) {
                JSONArray jay_images = new JSONArray();
                for (String item : imageList)
                {
                    jay_images.put(item);
                }
                args_obj.put("imgList", jay_images);
            }
            JsonInvoke.asyncInvoke("cast.addCast", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

}
