// Stand-in for the app's backend (the real one cannot be had): mall.* the products redeemed with
// 帮帮米, the hall's vendors, the service-card vendors with their votes, and service-card orders.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallService {
	static void register(Dispatcher d) {
		d.add("mall.listProduct", c -> {
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject product : c.state.items("products")) {
				if (product.getInt("cityId") == c.params.getInt("cityId")) items.add(c.item(product, "id", "name", "bbm", "leftCount", "priceUnit"));
			}
			return State.page(items, c.params, "list");
		});
		d.add("mall.getProduct", c -> {
			return c.item(product(c), "name", "bbm", "leftCount", "priceUnit", "accountLimit", "detail");
		});
		d.add("mall.createProductOrder", c -> {
			// the count is taken from the stock at once; an account may hold at most accountLimit (0: no limit)
			long uid = c.params.getLong("uid");
			JSONObject product = product(c);
			int count = c.params.getInt("productCount");
			int limit = product.getInt("accountLimit");
			int had = 0;
			for (JSONObject order : c.state.newest("orders", "uid", uid)) {
				JSONObject line = order.getJSONArray("lines").getJSONObject(0);
				if (line.optInt("productId") == product.getInt("id")) had += line.getInt("count");
			}
			if (count < 1) throw new Exception("请选择兑换数量！");
			if (count > product.getInt("leftCount")) throw new Exception("库存不足！");
			if (limit > 0 && had + count > limit) throw new Exception("每个账号最多兑换" + limit + product.getString("priceUnit") + "！");
			product.put("leftCount", product.getInt("leftCount") - count);
			JSONObject line = OrderService.line(product.getString("name"), product.getInt("bbm"), count).put("productId", product.getInt("id"));
			return OrderService.create(c, uid, "O", product.getString("name"), new JSONArray().put(line), null, new JSONObject().put("mobile", c.params.optString("mobile")));
		});
		d.add("mall.listVendorType", c -> {
			JSONObject data = new JSONObject();
			data.put("typeList", c.state.list("vendorTypes"));
			return data;
		});
		d.add("mall.listVendor", c -> {
			// typeId 0: every type
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject vendor : c.state.items("vendors")) {
				if (vendor.getInt("cityId") == c.params.getInt("cityId") && (c.params.getInt("typeId") == 0 || vendor.getInt("typeId") == c.params.getInt("typeId"))) {
					items.add(c.item(vendor, "id", "type", "name"));
				}
			}
			return State.page(items, c.params, "vendorList");
		});
		d.add("mall.listDistrict", c -> {
			JSONArray list = new JSONArray();
			for (JSONObject district : c.state.items("districts")) {
				if (district.getInt("cityId") == c.params.getInt("cityId")) list.put(c.item(district, "id", "name"));
			}
			JSONObject data = new JSONObject();
			data.put("cityList", list);
			return data;
		});
		d.add("mall.listCardVendor", c -> {
			// districtId 0: the whole city
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject vendor : c.state.items("cardVendors")) {
				if (vendor.getInt("cityId") == c.params.getInt("cityId") && (c.params.getInt("districtId") == 0 || vendor.getInt("districtId") == c.params.getInt("districtId"))) {
					items.add(c.item(vendor, "id", "name", "location", "coupon", "ensure", "goodCount", "badCount"));
				}
			}
			return State.page(items, c.params, "vendorList");
		});
		d.add("mall.getVendor", c -> {
			return c.item(cardVendor(c), "name", "avgPrice", "addr", "specialDetail", "ensureDetail", "couponDetail", "detail", "tel", "coordination");
		});
		d.add("mall.remarkVendor", c -> {
			// one vote per user and vendor: "Good" or "Bad"
			JSONObject vendor = cardVendor(c);
			String key = c.params.getString("remark").equals("Good") ? "goodCount" : c.params.getString("remark").equals("Bad") ? "badCount" : null;
			if (key == null) throw new Exception("评价无效！");
			if (c.state.codes.put("vote:" + c.params.getLong("uid") + ":" + vendor.getInt("id"), key) != null) throw new Exception("您已经评价过该商家！");
			vendor.put(key, vendor.getInt(key) + 1);
			JSONObject data = new JSONObject();
			data.put("goodCount", vendor.getInt("goodCount"));
			data.put("badCount", vendor.getInt("badCount"));
			return data;
		});
		d.add("mall.createCouponOrder", c -> {
			// a service card for the days from startDate to endDate ("yyyy-MM-dd"), at its price a day
			JSONObject coupon = c.state.get("coupons", "id", c.params.getInt("couponId"), "特约服务卡不存在！");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String start = c.params.getString("startDate"), end = c.params.getString("endDate");
			int days = (int) Math.round((format.parse(end).getTime() - format.parse(start).getTime()) / 86400000.0);
			if (days < 1) throw new Exception("结束日期须晚于开始日期！");
			JSONArray lines = new JSONArray().put(OrderService.line(coupon.getString("name"), coupon.getDouble("price"), days));
			JSONObject contact = new JSONObject().put("name", c.params.getString("name")).put("mobile", c.params.getString("mobile"));
			return OrderService.create(c, c.params.getLong("uid"), "C", coupon.getString("name"), lines, start + "至" + end, contact);
		});
	}

	private static JSONObject product(Dispatcher.Call c) throws Exception {
		return c.state.get("products", "id", c.params.getInt("productId"), "商品不存在！");
	}

	private static JSONObject cardVendor(Dispatcher.Call c) throws Exception {
		return c.state.get("cardVendors", "id", c.params.getInt("vendorId"), "商家不存在！");
	}
}
