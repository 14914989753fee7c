// Stand-in for the app's backend (the real one cannot be had): friend.* local friends, invitations
// and their answers, complaints, score records, and the chat of an invitation.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An invitation (invites: id, uid of the traveller, cityId) has one answer per invited friend
 * (answers: id, inviteId, uid of the friend, days, the bbm paid for them, status, time, and due,
 * the time in ms when a pending answer times out or an accepted one ends). The traveller pays on
 * inviting; the friend gets that 帮帮米 on accepting, and the traveller gets it back when the
 * friend refuses or does not answer in time. Chat messages (chats) go to the other party of the
 * invitation: from the traveller to the friends who accepted, from such a friend to the traveller.
 */
public class FriendService {
	static final String Answering = "A-ANSWERING", Accepted = "A-ACCEPTED", Rejected = "A-REJECTED", Timeout = "A-TIMEOUT", Finished = "A-FINISHED";
	private static final Map<String, String> Names = Map.of(Answering, "等待应答", Accepted, "已同意", Rejected, "已拒绝", Timeout, "已超时", Finished, "已结束");
	/** How long an invited friend has to answer. */
	private static final long AnswerTime = 30 * 60000L;
	/** How long receiveMsg holds a request that has no message to give. */
	private static final long PollTime = 20000L;
	private static final long Day = 86400000L;

	static void register(Dispatcher d) {
		d.add("friend.listFriend", c -> {
			sweep(c);
			String gender = c.params.optString("gender");
			String age = catName(c, "ageDes", "235a89dd-414c-4b30-959f-faaee27e4d9b");
			String goodAt = catName(c, "goodAt", "e8e2f9b3-37d8-48de-b269-97d26f4033a2");
			List<JSONObject> friends = new ArrayList<>();
			for (JSONObject user : c.state.items("users")) {
				List<String> goodAts = new ArrayList<>();
				for (String name : user.optString("goodAt").split(",")) {
					if (!name.isEmpty()) goodAts.add(name);
				}
				if (!user.optBoolean("isFriend") || user.optInt("cityId") != c.params.getInt("cityId") || user.getLong("uid") == c.params.getLong("uid")
						|| !gender.isEmpty() && !gender.equals(gender(user)) || age != null && !age.equals(user.optString("ageDes"))
						|| goodAt != null && !goodAts.contains(goodAt)) continue;
				JSONObject item = c.item(user, "uid", "nick", "ageDes", "intro");
				item.put("avatar", c.url(user.optString("avatar")));
				item.put("gender", gender(user));
				item.put("goodAtList", new JSONArray(goodAts));
				item.put("helpCount", user.optInt("helpCount"));
				boolean serving = false;
				for (JSONObject answer : c.state.newest("answers", "uid", user.getLong("uid"))) serving |= answer.getString("status").equals(Accepted);
				// a local friend is there to be invited unless serving a traveller now
				item.put("status", serving ? "BUSY" : "ONLINE");
				friends.add(item);
			}
			JSONObject data = State.page(friends, c.params, "friendList");
			data.put("bbm", c.state.data.getInt("friendBbm"));
			return data;
		});
		d.add("friend.invite", c -> {
			// without inviteId a new invitation, with one more friends for the traveller's invitation
			sweep(c);
			long uid = c.params.getLong("uid");
			int days = c.params.getInt("days");
			JSONArray uids = c.params.getJSONArray("uidList");
			if (uids.length() == 0 || days < 1) throw new Exception("请选择朋友和伴游天数！");
			JSONObject invite = c.params.has("inviteId") ? c.state.find("invites", "id", c.params.getInt("inviteId")) : null;
			if (c.params.has("inviteId") && (invite == null || invite.getLong("uid") != uid)) throw new Exception("邀请不存在！");
			int price = c.state.data.getInt("friendBbm");
			int cost = days * uids.length() * price;
			if (c.state.user(uid).optInt("balance") < cost) throw new Exception("帮帮米不足，本次邀请需要" + cost + "颗帮帮米，请充值！");
			for (int i = 0; i < uids.length(); i++) {
				JSONObject friend = c.state.user(uids.getLong(i));
				if (!friend.optBoolean("isFriend")) throw new Exception(friend.optString("nick") + "不是当地朋友！");
				JSONObject answer = invite == null ? null : answer(c, invite.getInt("id"), uids.getLong(i));
				if (answer != null && live(answer)) throw new Exception(friend.optString("nick") + "已在邀请中！");
			}
			if (invite == null) {
				invite = new JSONObject();
				invite.put("id", c.state.nextId());
				invite.put("uid", uid);
				invite.put("cityId", c.params.getInt("cityId"));
				c.state.list("invites").put(invite);
			}
			for (int i = 0; i < uids.length(); i++) {
				JSONObject answer = new JSONObject();
				answer.put("id", c.state.nextId());
				answer.put("inviteId", invite.getInt("id"));
				answer.put("uid", uids.getLong(i));
				answer.put("days", days);
				answer.put("bbm", days * price);
				answer.put("time", State.now("yyyy-MM-dd HH:mm"));
				answer.put("status", Answering);
				answer.put("due", System.currentTimeMillis() + AnswerTime);
				c.state.list("answers").put(answer);
			}
			BbmService.change(c, uid, -cost, "邀请当地朋友");
			return null;
		});
		d.add("friend.getCurInvite", c -> {
			// the traveller's newest invitation that has an answer pending or accepted, with those answers
			sweep(c);
			JSONObject data = new JSONObject();
			data.put("inviteId", 0);
			JSONArray list = new JSONArray();
			for (JSONObject invite : c.state.newest("invites", "uid", c.params.getLong("uid"))) {
				for (JSONObject answer : c.state.items("answers")) {
					if (answer.getInt("inviteId") == invite.getInt("id") && live(answer)) list.put(item(c, answer, answer.getLong("uid")));
				}
				if (list.length() > 0) {
					data.put("inviteId", invite.getInt("id"));
					break;
				}
			}
			data.put("answerList", list);
			return data;
		});
		d.add("friend.listAnswer", c -> {
			sweep(c);
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject answer : c.state.newest("answers", "uid", c.params.getLong("uid"))) items.add(item(c, answer, traveller(c, answer)));
			return State.page(items, c.params, "inviteList");
		});
		d.add("friend.answer", c -> {
			reply(c, mine(c), c.params.getInt("result") == 1);
			return null;
		});
		d.add("friend.listCurAnswer", c -> {
			// the friend's answers still pending or accepted: the travellers to answer or to accompany
			sweep(c);
			JSONArray list = new JSONArray();
			for (JSONObject answer : c.state.newest("answers", "uid", c.params.getLong("uid"))) {
				if (live(answer)) list.put(item(c, answer, traveller(c, answer)));
			}
			JSONObject data = new JSONObject();
			data.put("answerList", list);
			return data;
		});
		d.add("friend.dealInvite", c -> {
			// as answer while the invitation is pending; result 0 on an accepted one ends it
			JSONObject answer = mine(c);
			if (answer.getString("status").equals(Accepted) && c.params.getInt("result") == 0) {
				answer.put("status", Finished);
				answer.remove("due");
			} else {
				reply(c, answer, c.params.getInt("result") == 1);
			}
			return null;
		});
		d.add("friend.listInvite", c -> {
			// the reward (tag D) and complaint (tag C) screens choose among the same friends: those
			// with the traveller now, and those whose time with the traveller has ended
			sweep(c);
			JSONArray consuming = new JSONArray(), finished = new JSONArray();
			for (JSONObject invite : c.state.newest("invites", "uid", c.params.getLong("uid"))) {
				for (JSONObject answer : c.state.newest("answers", "inviteId", invite.getInt("id"))) {
					String status = answer.getString("status");
					if (status.equals(Accepted)) consuming.put(item(c, answer, answer.getLong("uid")));
					if (status.equals(Finished)) finished.put(item(c, answer, answer.getLong("uid")));
				}
			}
			JSONObject data = new JSONObject();
			data.put("consumingInvite", consuming);
			data.put("finishedInvite", finished);
			return data;
		});
		d.add("friend.complaint", c -> {
			JSONObject answer = companion(c, c.params.getLong("uid"), c.params.getInt("answerId"));
			String reason = catName(c, "reasonId", "cdb0bb12-0c85-4663-a4cb-07d8321ccbd1");
			if (reason == null || reason.isEmpty()) throw new Exception("请选择投诉原因！");
			score(c, answer.getLong("uid"), c.params.getLong("uid"), "投诉", 0, reason).put("memo", c.params.optString("memo"));
			return null;
		});
		d.add("friend.listRecord", c -> {
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject score : c.state.newest("scores", "uid", c.params.getLong("uid"))) {
				JSONObject item = c.item(score, "time", "typeName", "resultNumber", "resultName");
				item.put("nick", c.state.user(score.getLong("fromUid")).optString("nick"));
				items.add(item);
			}
			return State.page(items, c.params, "recordList");
		});
		d.add("friend.sendMsg", c -> {
			// the client always sends toType "1": the direction comes from who the sender is
			sweep(c);
			long uid = c.params.getLong("uid");
			JSONObject invite = c.state.get("invites", "id", c.params.getInt("inviteId"), "邀请不存在！");
			List<Long> to = new ArrayList<>();
			if (invite.getLong("uid") == uid) {
				for (JSONObject answer : c.state.newest("answers", "inviteId", invite.getInt("id"))) {
					if (answer.getString("status").equals(Accepted)) to.add(answer.getLong("uid"));
				}
				if (to.isEmpty()) throw new Exception("朋友还未接受邀请！");
			} else {
				JSONObject answer = answer(c, invite.getInt("id"), uid);
				if (answer == null || !answer.getString("status").equals(Accepted)) throw new Exception("您不在该伴游中！");
				to.add(invite.getLong("uid"));
			}
			JSONObject sender = c.state.user(uid);
			for (long receiver : to) {
				JSONObject message = new JSONObject();
				message.put("msgId", c.state.nextId());
				message.put("to", receiver);
				message.put("inviteId", invite.getInt("id"));
				message.put("time", State.now("MM/dd/yyyy HH:mm:ss"));
				message.put("fromId", uid);
				message.put("fromNick", sender.optString("nick"));
				message.put("fromAvatar", sender.optString("avatar"));
				message.put("msgType", c.params.getString("msgType"));
				message.put("msgContent", c.params.getString("msgContent"));
				// shown as it is: the voice length as the sender wrote it (4"), nothing for text and pictures
				message.put("msgLength", c.params.optString("lengthUnit"));
				c.state.list("chats").put(message);
				JSONObject user = c.state.user(receiver);
				user.put("newMsgCount", user.optInt("newMsgCount") + 1);
			}
			c.state.notifyAll();
			return null;
		});
		d.add("friend.receiveMsg", c -> {
			// a long poll: held until the user has messages above maxMsgId, or PollTime has passed
			JSONObject user = c.state.user(c.params.getLong("uid"));
			int maxMsgId = c.params.optInt("maxMsgId");
			long end = System.currentTimeMillis() + PollTime;
			JSONArray list = new JSONArray();
			while (true) {
				for (JSONObject message : c.state.items("chats")) {
					if (message.getLong("to") == user.getLong("uid") && message.getInt("msgId") > maxMsgId) list.put(message);
				}
				long left = end - System.currentTimeMillis();
				if (list.length() > 0 || left <= 0) break;
				c.state.wait(left);
			}
			JSONArray msgList = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				JSONObject message = new JSONObject(list.getJSONObject(i).toString());
				message.remove("to");
				message.put("fromAvatar", c.url(message.getString("fromAvatar")));
				maxMsgId = Math.max(maxMsgId, message.getInt("msgId"));
				msgList.put(message);
			}
			JSONObject data = new JSONObject();
			data.put("msgList", msgList);
			data.put("maxMsgId", maxMsgId);
			return data;
		});
		// The new-message count is the number of chat messages the user received since the last clear.
		d.add("friend.getNewMsgCount", c -> {
			JSONObject data = new JSONObject();
			data.put("newMsgCount", c.state.user(c.params.getLong("uid")).optInt("newMsgCount"));
			return data;
		});
		d.add("friend.clearNewMsgCount", c -> {
			c.state.user(c.params.getLong("uid")).put("newMsgCount", 0);
			return null;
		});
	}

	/** The answer of a friend who is or was with the traveller uid: the target of a reward or a complaint. */
	static JSONObject companion(Dispatcher.Call c, long uid, int answerId) throws Exception {
		sweep(c);
		JSONObject answer = c.state.find("answers", "id", answerId);
		if (answer == null || traveller(c, answer) != uid || !answer.getString("status").matches(Accepted + "|" + Finished)) throw new Exception("该朋友没有为你伴游！");
		return answer;
	}

	/** Adds a line to the friend's score record (friend.listRecord), about the user fromUid. */
	static JSONObject score(Dispatcher.Call c, long uid, long fromUid, String typeName, int number, String name) throws Exception {
		JSONObject score = new JSONObject();
		score.put("uid", uid);
		score.put("fromUid", fromUid);
		score.put("time", State.now("yyyy-MM-dd HH:mm"));
		score.put("typeName", typeName);
		score.put("resultNumber", number);
		score.put("resultName", name);
		c.state.list("scores").put(score);
		return score;
	}

	/** Settles the answers whose time is up: a pending one times out (the 帮帮米 goes back), an accepted one ends. */
	private static void sweep(Dispatcher.Call c) throws Exception {
		for (JSONObject answer : c.state.items("answers")) {
			if (answer.optLong("due", Long.MAX_VALUE) > System.currentTimeMillis()) continue;
			answer.remove("due");
			if (answer.getString("status").equals(Answering)) {
				answer.put("status", Timeout);
				BbmService.change(c, traveller(c, answer), answer.getInt("bbm"), "邀请超时退回");
			} else {
				answer.put("status", Finished);
			}
		}
	}

	/** The friend's accept (or refusal) of a pending invitation. */
	private static void reply(Dispatcher.Call c, JSONObject answer, boolean accept) throws Exception {
		if (!answer.getString("status").equals(Answering)) throw new Exception("该邀请已处理！");
		if (accept) {
			answer.put("status", Accepted);
			answer.put("due", System.currentTimeMillis() + answer.getInt("days") * Day);
			JSONObject friend = c.state.user(answer.getLong("uid"));
			friend.put("helpCount", friend.optInt("helpCount") + 1);
			BbmService.change(c, answer.getLong("uid"), answer.getInt("bbm"), "伴游收入");
		} else {
			answer.put("status", Rejected);
			answer.remove("due");
			BbmService.change(c, traveller(c, answer), answer.getInt("bbm"), "邀请被拒绝退回");
		}
	}

	/** The calling friend's answer to the invitation inviteId. */
	private static JSONObject mine(Dispatcher.Call c) throws Exception {
		sweep(c);
		JSONObject answer = answer(c, c.params.getInt("inviteId"), c.params.getLong("uid"));
		if (answer == null) throw new Exception("邀请不存在！");
		return answer;
	}

	/** The newest answer of the friend uid to the invitation, or null. */
	private static JSONObject answer(Dispatcher.Call c, int inviteId, long uid) throws Exception {
		for (JSONObject answer : c.state.newest("answers", "inviteId", inviteId)) {
			if (answer.getLong("uid") == uid) return answer;
		}
		return null;
	}

	private static boolean live(JSONObject answer) throws Exception {
		return answer.getString("status").equals(Answering) || answer.getString("status").equals(Accepted);
	}

	private static long traveller(Dispatcher.Call c, JSONObject answer) throws Exception {
		return c.state.find("invites", "id", answer.getInt("inviteId")).getLong("uid");
	}

	/** An answer as the lists give it, with the nick and avatar of the other party uid. */
	private static JSONObject item(Dispatcher.Call c, JSONObject answer, long uid) throws Exception {
		JSONObject user = c.state.user(uid);
		JSONObject item = c.item(answer, "inviteId", "days", "time", "status");
		item.put("answerId", answer.getInt("id"));
		item.put("statusName", Names.get(answer.getString("status")));
		item.put("nick", user.optString("nick"));
		item.put("avatar", c.url(user.optString("avatar")));
		return item;
	}

	private static String gender(JSONObject user) {
		return user.optString("gender").equals("男") ? "M" : user.optString("gender").equals("女") ? "F" : "";
	}

	/** The name of the category whose catId the request gives under key, "" for an unknown one, null without the key. */
	private static String catName(Dispatcher.Call c, String key, String parent) throws Exception {
		if (!c.params.has(key)) return null;
		JSONArray cats = c.state.data.getJSONObject("cats").getJSONArray(parent);
		for (int i = 0; i < cats.length(); i++) {
			if (cats.getJSONObject(i).getInt("catId") == c.params.getInt(key)) return cats.getJSONObject(i).getString("catName");
		}
		return "";
	}
}
