// Stand-in for the app's backend (the real one cannot be had): busTicket.* bus stations, the daily
// trips between them with the seats left on each day, and bus ticket orders.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip (busTrips) runs every day with the same seats; "sold" keeps the seats booked per date.
 * Stations are named by siteName in listBusSite and listBusTicket, by code in the other calls.
 */
public class BusService {
	static void register(Dispatcher d) {
		d.add("busTicket.listBusSite", c -> {
			// siteType 0: the stations trips leave from; 1: those reached from the station fromSite
			JSONObject from = site(c, "siteName", c.params.optString("fromSite"));
			JSONArray list = new JSONArray();
			for (JSONObject site : c.state.items("busSites")) {
				boolean found = false;
				for (JSONObject trip : c.state.items("busTrips")) {
					found |= c.params.getInt("siteType") == 0 ? trip.getString("fromCode").equals(site.getString("code"))
							: from != null && trip.getString("fromCode").equals(from.getString("code")) && trip.getString("toCode").equals(site.getString("code"));
				}
				if (found) list.put(c.item(site, "siteName", "spell", "hot"));
			}
			JSONObject data = new JSONObject();
			data.put("site", list);
			return data;
		});
		d.add("busTicket.listBusTicket", c -> {
			JSONObject from = site(c, "siteName", c.params.getString("fromSite")), to = site(c, "siteName", c.params.getString("toSite"));
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject trip : c.state.items("busTrips")) {
				if (from != null && to != null && trip.getString("fromCode").equals(from.getString("code")) && trip.getString("toCode").equals(to.getString("code"))) {
					JSONObject item = c.item(trip, "lineNumber", "fromCode", "toCode", "time", "lineType", "vehicle", "price", "serviceFee");
					item.put("fromSite", from.get("siteName"));
					item.put("toSite", to.get("siteName"));
					items.add(item);
				}
			}
			return State.page(items, c.params, "line");
		});
		d.add("busTicket.getBusTicketVoy", c -> {
			JSONObject trip = trip(c);
			JSONObject data = new JSONObject();
			data.put("remain", trip.getInt("seats") - sold(trip).optInt(c.params.getString("date")));
			data.put("price", trip.get("price"));
			data.put("noticeUrl", "");
			return data;
		});
		d.add("busTicket.bookBusTicket", c -> {
			JSONObject trip = trip(c);
			String date = c.params.getString("date");
			int count = c.params.getInt("count");
			if (count < 1) throw new Exception("请选择购票数量！");
			if (count > trip.getInt("seats") - sold(trip).optInt(date)) throw new Exception("余票不足！");
			sold(trip).put(date, sold(trip).optInt(date) + count);
			String from = site(c, "code", trip.getString("fromCode")).getString("siteName"), to = site(c, "code", trip.getString("toCode")).getString("siteName");
			JSONArray lines = new JSONArray().put(OrderService.line(from + "—" + to, trip.getDouble("price") + trip.getDouble("serviceFee"), count));
			JSONObject contact = new JSONObject();
			contact.put("name", c.params.getString("psgName"));
			contact.put("mobile", c.params.getString("psgMobile"));
			contact.put("idNo", c.params.getString("psgId"));
			return OrderService.create(c, c.params.getLong("uid"), "B", from + "—" + to + "汽车票", lines, date + " " + trip.getString("time"), contact);
		});
	}

	private static JSONObject site(Dispatcher.Call c, String field, String value) throws Exception {
		return c.state.find("busSites", field, value);
	}

	private static JSONObject trip(Dispatcher.Call c) throws Exception {
		for (JSONObject trip : c.state.items("busTrips")) {
			if (trip.getString("lineNumber").equals(c.params.getString("lineNumber")) && trip.getString("fromCode").equals(c.params.getString("fromCode"))
					&& trip.getString("toCode").equals(c.params.getString("toCode"))) return trip;
		}
		throw new Exception("班次不存在！");
	}

	/** The seats booked on the trip, by date. */
	private static JSONObject sold(JSONObject trip) throws Exception {
		if (!trip.has("sold")) trip.put("sold", new JSONObject());
		return trip.getJSONObject("sold");
	}
}
