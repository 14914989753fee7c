// Stand-in for the app's backend (the real one cannot be had): scenic.* scenic spots, their
// tickets, and ticket orders.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenicService {
	static void register(Dispatcher d) {
		d.add("scenic.getScenic", c -> {
			return c.item(scenic(c), "name", "addr", "openTime", "intro", "coordination");
		});
		d.add("scenic.listScenicTicket", c -> {
			JSONObject data = new JSONObject();
			data.put("tickets", scenic(c).getJSONArray("tickets"));
			return data;
		});
		d.add("scenic.bookScenicTicket", c -> {
			for (JSONObject scenic : c.state.items("scenics")) {
				JSONArray tickets = scenic.getJSONArray("tickets");
				for (int i = 0; i < tickets.length(); i++) {
					JSONObject ticket = tickets.getJSONObject(i);
					if (ticket.getInt("id") != c.params.getInt("ticketId")) continue;
					int adult = c.params.getInt("adult");
					if (adult < 1 || adult > ticket.getInt("identityLimit")) throw new Exception("每单可订1到" + ticket.getInt("identityLimit") + "张！");
					JSONArray lines = new JSONArray().put(OrderService.line(ticket.getString("name"), ticket.getDouble("adultPrice"), adult));
					JSONObject contact = new JSONObject();
					contact.put("name", c.params.getString("name"));
					contact.put("mobile", c.params.getString("mobile"));
					contact.put("idNo", c.params.getString("idCard"));
					return OrderService.create(c, c.params.getLong("uid"), "S", scenic.getString("name") + ticket.getString("name"), lines,
							c.params.getString("adultPlayDate"), contact);
				}
			}
			throw new Exception("门票不存在！");
		});
	}

	private static JSONObject scenic(Dispatcher.Call c) throws Exception {
		return c.state.get("scenics", "id", c.params.getInt("scenicId"), "景区不存在！");
	}
}
