// Stand-in for the app's backend (the real one cannot be had): order.* the users' orders of every
// kind, and the payment gateways. The gateways (Alipay, WeChat, UnionPay, ICBC e-pay) are a billing
// service that cannot be had: their answers let the client go on, and leave every order unpaid.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order (orders: ordNo, ordType, uid, ordTime, status, statusName, title, totalFee, lines of
 * title, price and count, date1, contact, payCode) is one of: "O" a product paid in 帮帮米 (bbm.pay),
 * "R" a 帮帮米 recharge, "S" scenic tickets, "B" bus tickets, "C" a service card; all but "O" are
 * paid in money. It stays "PAYING" until paid.
 */
public class OrderService {
	private static final Random random = new Random();

	static void register(Dispatcher d) {
		d.add("order.listOrder", c -> {
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject order : c.state.newest("orders", "uid", c.params.getLong("uid"))) {
				JSONObject item = c.item(order, "ordNo", "ordType", "ordTime", "statusName", "totalFee", "date1");
				JSONArray subs = new JSONArray();
				JSONArray lines = order.getJSONArray("lines");
				for (int i = 0; i < lines.length(); i++) {
					JSONObject sub = new JSONObject();
					sub.put("title", lines.getJSONObject(i).get("title"));
					sub.put("ordType", order.get("ordType"));
					sub.put("price1", lines.getJSONObject(i).get("price"));
					sub.put("count1", lines.getJSONObject(i).get("count"));
					subs.put(sub);
				}
				item.put("subOrderList", subs);
				items.add(item);
			}
			return State.page(items, c.params, "orders");
		});
		d.add("order.getOrder", c -> {
			JSONObject order = find(c);
			JSONObject data = new JSONObject();
			data.put("order", c.item(order, "ordNo", "ordType", "ordTime", "status", "statusName", "title", "totalFee", "payCode", "date1"));
			JSONArray prices = new JSONArray();
			JSONArray lines = order.getJSONArray("lines");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject price = new JSONObject();
				price.put("name", lines.getJSONObject(i).get("title"));
				price.put("price", lines.getJSONObject(i).get("price"));
				price.put("count1", lines.getJSONObject(i).get("count"));
				prices.put(price);
			}
			data.put("prices", prices);
			data.put("contact", order.opt("contact"));
			return data;
		});
		d.add("order.updateOrder", c -> {
			// before the payment screen opens: the order must still be waiting for its payment
			payable(c);
			return null;
		});
		d.add("order.getTn", c -> {
			JSONObject data = new JSONObject();
			// The tn is built here from the time and the order number, not issued by UnionPay's
			// servers as a UnionPay transaction number is, so the UnionPay payment control cannot
			// pay an order with it.
			data.put("tn", State.now("yyyyMMddHHmmss") + payable(c).getString("ordNo"));
			return data;
		});
		d.add("order.signPayByRSA", c -> {
			// the order as Alipay takes it; no key here to sign it with
			JSONObject order = payable(c);
			JSONObject data = new JSONObject();
			data.put("queryString", "out_trade_no=\"" + order.getString("ordNo") + "\"&subject=\"" + order.getString("title") + "\"&total_fee=\""
					+ order.get("totalFee") + "\"&sign=\"\"&sign_type=\"RSA\"");
			return data;
		});
		d.add("order.weixinPay", c -> {
			JSONObject order = payable(c);
			JSONObject data = new JSONObject();
			// appid, partnerid and sign are left empty, and prepayid is made from the order number
			// instead of coming from WeChat Pay, so the WeChat client cannot complete a payment
			// from these values, unlike a backend that holds the merchant's account and key.
			data.put("appid", "");
			data.put("partnerid", "");
			data.put("prepayid", "wx" + order.getString("ordNo"));
			data.put("noncestr", Long.toHexString(random.nextLong()));
			data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			data.put("package", "Sign=WXPay");
			data.put("sign", "");
			return data;
		});
		// ICBC e-pay: step 1 sends the bank's dynamic password to the mobile (the bank is not
		// rebuilt: no password is sent, and any mobile or card is taken), step 2 pays with it, which ICBC refuses here.
		d.add("order.applyEPay", c -> {
			payable(c);
			JSONObject data = new JSONObject();
			data.put("retCode", "1");
			data.put("retInfo", "");
			data.put("PaySerialNo", String.valueOf(c.state.nextId()));
			data.put("SubmitTime", State.now("yyyyMMddHHmmss"));
			return data;
		});
		d.add("order.submitEPay", c -> {
			payable(c);
			JSONObject data = new JSONObject();
			data.put("retCode", "0");
			data.put("retInfo", "工行e支付暂不可用，订单未支付！");
			return data;
		});
	}

	/** Makes an unpaid order of the user's, answering its ordType and ordNo for the client to pay. */
	static JSONObject create(Dispatcher.Call c, long uid, String type, String title, JSONArray lines, String date1, JSONObject contact) throws Exception {
		c.state.user(uid);
		double total = 0;
		for (int i = 0; i < lines.length(); i++) total += lines.getJSONObject(i).getDouble("price") * lines.getJSONObject(i).getInt("count");
		JSONObject order = new JSONObject();
		order.put("ordNo", State.now("yyyyMMdd") + c.state.nextId());
		order.put("ordType", type);
		order.put("uid", uid);
		order.put("ordTime", State.now("yyyy-MM-dd HH:mm"));
		order.put("status", "PAYING");
		order.put("statusName", "待支付");
		order.put("title", title);
		order.put("totalFee", type.equals("O") ? (Object) (int) total : String.format("%.2f", total));
		order.put("lines", lines);
		order.put("date1", date1);
		order.put("contact", contact);
		order.put("payCode", "");
		c.state.list("orders").put(order);
		JSONObject data = new JSONObject();
		data.put("ordType", type);
		data.put("ordNo", order.getString("ordNo"));
		return data;
	}

	static JSONObject line(String title, Number price, int count) throws Exception {
		JSONObject line = new JSONObject();
		line.put("title", title);
		line.put("price", price);
		line.put("count", count);
		return line;
	}

	/** The order the request names (orderNo, and orderType when given), if it still waits for its payment. */
	static JSONObject payable(Dispatcher.Call c) throws Exception {
		JSONObject order = find(c);
		if (!order.getString("status").equals("PAYING")) throw new Exception("订单已支付！");
		return order;
	}

	/** Marks the order paid, with the code that redeems it. */
	static void paid(JSONObject order) throws Exception {
		order.put("status", "CONSUMING");
		order.put("statusName", "待使用");
		order.put("payCode", String.format("%08d", random.nextInt(100000000)));
	}

	private static JSONObject find(Dispatcher.Call c) throws Exception {
		JSONObject order = c.state.find("orders", "ordNo", c.params.getString("orderNo"));
		if (order == null || c.params.has("orderType") && !order.getString("ordType").equals(c.params.getString("orderType"))) throw new Exception("订单不存在！");
		return order;
	}
}
