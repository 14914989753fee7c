package com.uu163.utourist.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.ApiTest.Reply;

/** Chat, invitations, 帮帮米 and orders as the screens call them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FriendAndShopTest {
	static final long Traveller = 1001, Xiaomei = 1002, Laozhang = 1003;

	@Before public void startBackend() throws Exception {
		TestBackend.start();
	}

	@Test public void chatMessagesReachTheOtherPartyThroughTheLongPoll() throws Exception {
		Reply invited = new Reply();
		Friend.invite(Traveller, 1, new int[] { (int) Laozhang }, 1, 0, invited);
		assertTrue(invited.await().ok != null);
		Reply answers = new Reply();
		Friend.listCurAnswer(Laozhang, answers);
		int inviteId = answers.await().ok.getJSONArray("answerList").getJSONObject(0).getInt("inviteId");
		Reply answered = new Reply();
		Friend.answer(Laozhang, inviteId, true, answered);
		assertTrue(answered.await().ok != null);
		Reply current = new Reply();
		Friend.getCurInvite(Traveller, current);
		assertEquals(inviteId, current.await().ok.getInt("inviteId"));
		assertEquals("A-ACCEPTED", current.ok.getJSONArray("answerList").getJSONObject(0).getString("status"));

		// the friend's poll waits for the message the traveller sends after it began
		final JSONObject[] polled = new JSONObject[1];
		Thread poll = new Thread(() -> {
			try {
				polled[0] = JsonInvoke.invoke("friend.receiveMsg", new JSONObject().put("uid", Laozhang).put("maxMsgId", 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		poll.start();
		Thread.sleep(300);
		Reply sent = new Reply();
		Friend.sendMsg(Traveller, inviteId, Friend.ToType.ToFriend, Friend.MsgType.Text, "你好[微笑]", 0, "", sent);
		assertTrue(sent.await().ok != null);
		poll.join(15000);
		JSONObject message = polled[0].getJSONArray("msgList").getJSONObject(0);
		assertEquals("你好[微笑]", message.getString("msgContent"));
		assertEquals(Traveller, message.getLong("fromId"));
		assertEquals("小游", message.getString("fromNick"));
		assertEquals("", message.getString("msgLength"));
		assertTrue(message.getString("time").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(message.getInt("msgId"), polled[0].getInt("maxMsgId"));

		// the friend's voice message goes to the traveller, its length as the sender wrote it
		Reply reply = new Reply();
		Friend.sendMsg(Laozhang, inviteId, Friend.ToType.ToFriend, Friend.MsgType.Media, "http://x/a.mp4", 4, "4\"", reply);
		assertTrue(reply.await().ok != null);
		JSONArray received = JsonInvoke.invoke("friend.receiveMsg", new JSONObject().put("uid", Traveller).put("maxMsgId", 0)).getJSONArray("msgList");
		JSONObject voice = received.getJSONObject(received.length() - 1);
		assertEquals(Laozhang, voice.getLong("fromId"));
		assertEquals("4\"", voice.getString("msgLength"));
	}

	@Test public void inviteIsRefusedWhenTheBalanceIsTooSmall() throws Exception {
		int before = balance(Traveller);
		Reply invited = new Reply();
		Friend.invite(Traveller, 1, new int[] { (int) Xiaomei, (int) Laozhang }, 100, 0, invited);
		assertEquals(false, invited.await().netError);
		assertTrue(invited.reason, invited.reason.contains("4000颗"));
		assertEquals(before, balance(Traveller));
	}

	@Test public void rewardMovesBbmToTheFriendButNotToOneself() throws Exception {
		Reply companions = new Reply();
		Friend.listInvite(Traveller, true, companions);
		JSONObject xiaomei = companions.await().ok.getJSONArray("finishedInvite").getJSONObject(0);
		assertEquals("小美", xiaomei.getString("nick"));
		int traveller = balance(Traveller), friend = balance(Xiaomei);
		Reply rewarded = new Reply();
		Friend.reward(Traveller, xiaomei.getInt("answerId"), 15, rewarded);
		assertFalse(rewarded.await().ok.has("reason"));
		assertEquals(traveller - 15, balance(Traveller));
		assertEquals(friend + 15, balance(Xiaomei));

		Reply own = new Reply();
		City.rewardNotes(Traveller, 304, 5, own);
		assertEquals("不能给自己打赏！", own.await().reason);
		assertEquals(traveller - 15, balance(Traveller));
	}

	@Test public void productOrderIsPaidFromTheBalanceWithinTheAccountLimit() throws Exception {
		int before = balance(Traveller);
		Reply ordered = new Reply();
		Bang.bookProduct(Traveller, 403, 2, "13800000001", ordered);
		JSONObject order = ordered.await().ok;
		Reply paid = new Reply();
		Bang.pay(Traveller, order.getString("ordNo"), order.getString("ordType"), paid);
		assertTrue(paid.await().ok != null);
		assertEquals(before - 40, balance(Traveller));
		Reply detail = new Reply();
		Order.getOrder(order.getString("ordType"), order.getString("ordNo"), detail);
		JSONObject paidOrder = detail.await().ok.getJSONObject("order");
		assertNotEquals("PAYING", paidOrder.getString("status"));
		assertFalse(paidOrder.getString("payCode").isEmpty());
		Reply product = new Reply();
		Bang.getProduct(403, 300, product);
		assertEquals(198, product.await().ok.getInt("leftCount"));

		Reply over = new Reply();
		Bang.bookProduct(Traveller, 403, 4, "13800000001", over);
		assertEquals("每个账号最多兑换5套！", over.await().reason);
	}

	@Test public void busBookingLowersTheSeatsLeftAndWaitsForPayment() throws Exception {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(40, Shuttle.getTicketVoy("ZG01", "CD01", date, "ZC0730").getInt("remain"));
		Reply booked = new Reply();
		Shuttle.bookTicket(Traveller, "ZG01", "CD01", date, "ZC0730", 2, "王小游", "13800000001", "510300199001010011", booked);
		JSONObject order = booked.await().ok;
		assertEquals(38, Shuttle.getTicketVoy("ZG01", "CD01", date, "ZC0730").getInt("remain"));
		Reply detail = new Reply();
		Order.getOrder(order.getString("ordType"), order.getString("ordNo"), detail);
		assertEquals("PAYING", detail.await().ok.getJSONObject("order").getString("status"));

		Reply over = new Reply();
		Shuttle.bookTicket(Traveller, "ZG01", "CD01", date, "ZC0730", 39, "王小游", "13800000001", "510300199001010011", over);
		assertEquals("余票不足！", over.await().reason);
	}

	private static int balance(long uid) throws Exception {
		Reply balance = new Reply();
		Bang.getBalance(uid, balance);
		return balance.await().ok.getInt("balance");
	}
}
