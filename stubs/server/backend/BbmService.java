// Stand-in for the app's backend (the real one cannot be had): bbm.* a user's 帮帮米 balance and
// its record, rewards, recharge orders and paying product orders with 帮帮米.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BbmService {
	static void register(Dispatcher d) {
		d.add("bbm.getBalance", c -> c.item(c.state.user(c.params.getLong("uid")), "balance"));
		d.add("bbm.listRecord", c -> {
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject record : c.state.newest("bbmRecords", "uid", c.params.getLong("uid"))) {
				items.add(c.item(record, "title", "time", "score"));
			}
			return State.page(items, c.params, "recordList");
		});
		d.add("bbm.donation", c -> {
			// "TSD" rewards the author of the post donationTag, "TFD" the friend of the answer donationTag
			long uid = c.params.getLong("uid");
			int score = c.params.getInt("score");
			String type = c.params.getString("donationType");
			JSONObject post = null, answer = null;
			long to;
			if (type.equals("TSD")) {
				post = c.state.get("posts", "id", c.params.getString("donationTag"), "游记不存在！");
				to = post.getLong("uid");
			} else if (type.equals("TFD")) {
				answer = FriendService.companion(c, uid, c.params.getInt("donationTag"));
				to = answer.getLong("uid");
			} else {
				throw new Exception("不支持的打赏！");
			}
			if (to == uid) throw new Exception("不能给自己打赏！");
			if (score < 1) throw new Exception("请输入打赏帮帮米数量！");
			if (c.state.user(uid).optInt("balance") < score) throw new Exception("你的帮帮米数量不足，请充值！");
			change(c, uid, -score, "打赏" + c.state.user(to).optString("nick"));
			change(c, to, score, "收到" + c.state.user(uid).optString("nick") + "的打赏");
			if (post != null) post.put("bbm", post.getInt("bbm") + score);
			if (answer != null) FriendService.score(c, to, uid, "打赏", score, "");
			return null;
		});
		d.add("bbm.recharge", c -> {
			// an order to pay in money (10 颗 a yuan); paying it is the payment gateways' part
			int money = c.params.getInt("money");
			if (money < 1) throw new Exception("请输入充值金额！");
			String title = "充值帮帮米" + money * 10 + "颗";
			return OrderService.create(c, c.params.getLong("uid"), "R", title, new JSONArray().put(OrderService.line(title, money, 1)), null, null);
		});
		d.add("bbm.pay", c -> {
			long uid = c.params.getLong("uid");
			JSONObject order = OrderService.payable(c);
			if (order.getLong("uid") != uid || !order.getString("ordType").equals("O")) throw new Exception("该订单不能用帮帮米支付！");
			int total = order.getInt("totalFee");
			if (c.state.user(uid).optInt("balance") < total) throw new Exception("帮帮米不足！");
			change(c, uid, -total, "兑换" + order.getString("title"));
			OrderService.paid(order);
			return null;
		});
	}

	/** Adds score (less than 0 to take) to the user's balance, with a line in the user's record. */
	static void change(Dispatcher.Call c, long uid, int score, String title) throws Exception {
		JSONObject user = c.state.user(uid);
		user.put("balance", user.optInt("balance") + score);
		JSONObject record = new JSONObject();
		record.put("uid", uid);
		record.put("title", title);
		record.put("time", State.now("yyyy-MM-dd HH:mm"));
		record.put("score", score);
		c.state.list("bbmRecords").put(record);
	}
}
