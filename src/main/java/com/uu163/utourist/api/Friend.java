/*
 * Builds JSON requests for the friend method group, covering listing, invitations, answers,
 * messages, complaints and tips. It dispatches each through JsonInvoke.asyncInvoke with the
 * caller's listener. Optional parameters use sentinels (null, -1, 0 or non-positive), and a key is
 * left out of the request when its argument equals the sentinel. Enums and booleans are converted
 * to the strings or 0/1 values the server receives. Every method reports a thrown exception to a
 * non-null listener as onNG(false, message).
 */
package com.uu163.utourist.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friend {
    /**
     * Converted in sendMsg: ToTravel is sent as "0", and anything else is sent as "1".
     */
    public enum ToType
    {
        ToTravel, ToFriend
    }
    /**
     * Sent in sendMsg under its constant name, so renaming a constant changes the value the server
     * receives.
     */
    public enum MsgType
    {
        Text, Media, Picture, System
    }

    /**
     * Same request as Bang.listAd but for position "APP.Friend.Index". The height is again 40% of
     * the width, truncated, so 333 gives 133.
     */
    public static void listAd(int adSize, int cityId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("posCode", "APP.Friend.Index");
            args_obj.put("adCode", "");
            args_obj.put("adWith", adSize);
            args_obj.put("adHeight", (int)(adSize*0.4D));
            args_obj.put("cityId", cityId);
            JsonInvoke.asyncInvoke("common.listAd", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listFriend(long uid, int cityId, String gender, int ageDes, int goodAt, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("cityId", cityId);
            // A null gender, or -1 for ageDes or goodAt, omits that filter. Any other value,
            // including 0, is sent as a filter.
            if (gender!=null)
                args_obj.put("gender", gender);
            if (ageDes!=-1)
                args_obj.put("ageDes", ageDes);
            if (goodAt!=-1)
                args_obj.put("goodAt", goodAt);
            args_obj.put("pageIndex", pageIndex);
            args_obj.put("pageSize", 15);
            JsonInvoke.asyncInvoke("friend.listFriend", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void invite(long uid, int cityId, int[] targetUids, int days, int inviteId, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("cityId", cityId);
            JSONArray jay_uids = new JSONArray();
            // A null targetUids array throws and ends up in onNG. An empty array still sends an
            // empty uidList.
            for (int i=0; i<targetUids.length; i++)
            {
                jay_uids.put(targetUids[i]);
            }
            args_obj.put("uidList", jay_uids);
            args_obj.put("days", days);
            // An inviteId of 0 omits the key, so 0 cannot be sent as a real invite id.
            if (inviteId!=0)
                args_obj.put("inviteId", inviteId);
            JsonInvoke.asyncInvoke("friend.invite", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listAnswer(long uid, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            JsonInvoke.asyncInvoke("friend.listAnswer", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void answer(long uid, int inviteId, boolean result, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            // Sends true as 1 and false as 0.
            args_obj.put("result", result?1:0);
            args_obj.put("inviteId", inviteId);
            JsonInvoke.asyncInvoke("friend.answer", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listInvite(long uid, boolean forReward, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            // Sends tag "D" when forReward is true and "C" otherwise.
            args_obj.put("tag", forReward ? "D" : "C");
            JsonInvoke.asyncInvoke("friend.listInvite", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void dealInvite(long uid, int inviteId, boolean reject, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("inviteId", inviteId);
            // The flag is inverted compared with answer: reject true sends 0 and reject false
            // sends 1.
            args_obj.put("result", reject ? 0 : 1);
            JsonInvoke.asyncInvoke("friend.dealInvite", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listRecord(long uid, int pageIndex, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("pageSize", 15);
            args_obj.put("pageIndex", pageIndex);
            JsonInvoke.asyncInvoke("friend.listRecord", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void getCurInvite(long uid, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            JsonInvoke.asyncInvoke("friend.getCurInvite", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void listCurAnswer(long uid, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            JsonInvoke.asyncInvoke("friend.listCurAnswer", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void sendMsg(long uid, int inviteId, ToType toType, MsgType msgType, String msgContent, int msgLength, String lengthUnit, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("inviteId", inviteId);
            // The comparison cannot throw, so a null toType is sent as "1", the same as ToFriend.
            args_obj.put("toType", toType == ToType.ToTravel ? "0" : "1");
            // Sends the constant's name, for example "Picture". A null msgType throws here and
            // ends up in onNG.
            args_obj.put("msgType", msgType.toString());
            args_obj.put("msgContent", msgContent);
            // A msgLength of 0 or less omits the key, and so does a null lengthUnit. They are
            // checked independently, so either key can be sent alone.
            if (msgLength>0)
                args_obj.put("msgLength", msgLength);
            if (lengthUnit!=null)
                args_obj.put("lengthUnit", lengthUnit);
            JsonInvoke.asyncInvoke("friend.sendMsg", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void complaint(long uid, int answerId, int reasonId, String memo, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            args_obj.put("answerId", answerId);
            // answerId and reasonId are sent as given; the memo is passed through unchanged.
            args_obj.put("reasonId", reasonId);
            args_obj.put("memo", memo);
            JsonInvoke.asyncInvoke("friend.complaint", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

    public static void reward(long uid, int answerId, int score, JsonInvoke.OnResultListener onResultListener) {
        try {
            JSONObject args_obj = new JSONObject();
            args_obj.put("uid", uid);
            // "TFD" separates tips on an answer from City.rewardNotes' "TSD" on the same
            // bbm.donation method. The answer id goes out as text, so 7 becomes "7".
            args_obj.put("donationType", "TFD");
            args_obj.put("donationTag", String.valueOf(answerId));
            args_obj.put("score", score);
            JsonInvoke.asyncInvoke("bbm.donation", args_obj, onResultListener);
        } catch (Exception ex) {
            if (onResultListener!=null)
                onResultListener.onNG(false, ex.toString());
        }
    }

}
