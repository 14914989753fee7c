// Stand-in for the app's backend (the real one cannot be had): common.* catalogue of cities,
// categories, ads, intros, travel notes (and strategy.proPost, their likes), guide documents and weather.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonService {
	static void register(Dispatcher d) {
		d.add("common.getCity", c -> {
			JSONObject city = c.state.get("cities", "name", c.params.getString("cityName"), "该城市暂未开通！");
			return city(c, city);
		});
		d.add("common.listCity", c -> {
			List<JSONObject> cities = new ArrayList<>();
			for (JSONObject city : c.state.items("cities")) cities.add(city(c, city));
			return State.page(cities, c.params, "cityList");
		});
		d.add("common.listCat", c -> {
			JSONArray cats = c.state.data.getJSONObject("cats").optJSONArray(c.params.getString("parent"));
			if (cats == null) throw new Exception("分类不存在！");
			JSONObject data = new JSONObject();
			data.put("catList", cats);
			return data;
		});
		d.add("common.listAd", c -> {
			// an adCode picks ads by code (the "APP" QR code); otherwise the page's posCode does
			String code = c.params.optString("adCode");
			JSONArray ads = new JSONArray();
			for (JSONObject ad : c.state.items("ads")) {
				if (code.isEmpty() ? ad.optString("posCode").equals(c.params.optString("posCode")) : ad.optString("adCode").equals(code)) {
					JSONObject item = new JSONObject();
					item.put("adUrl", c.url(ad.getString("picture")));
					item.put("clickUrl", ad.opt("clickUrl"));
					ads.put(item);
				}
			}
			JSONObject data = new JSONObject();
			data.put("ads", ads);
			return data;
		});
		d.add("common.getIntro", c -> {
			String intro = c.state.data.getJSONObject("intros").optString(c.params.getString("introCode"), null);
			if (intro == null) throw new Exception("说明不存在！");
			JSONObject data = new JSONObject();
			data.put("introContent", intro);
			return data;
		});
		d.add("common.listPost", c -> {
			// a city's notes (uid 0, with cityId and sort), or else the notes the user wrote
			List<JSONObject> posts = new ArrayList<>();
			boolean byCity = c.params.has("cityId");
			String sort = c.params.optString("sort");
			for (JSONObject post : c.state.items("posts")) {
				if (byCity ? post.getInt("cityId") == c.params.getInt("cityId") && (!sort.equals("top") || post.optBoolean("top"))
						: post.getLong("uid") == c.params.getLong("uid")) {
					posts.add(post);
				}
			}
			posts.sort(sort.equals("count") ? Comparator.comparing((JSONObject p) -> -p.optInt("pro"))
					: Comparator.comparing((JSONObject p) -> p.optString("date")).reversed());
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject post : posts) {
				JSONObject item = c.item(post, "id", "title", "date", "pro", "bbm", "hot");
				item.put("nick", c.state.user(post.getLong("uid")).getString("nick"));
				item.put("imgList", c.urls(post.getJSONArray("pictures")));
				items.add(item);
			}
			return State.page(items, c.params, "posts");
		});
		d.add("common.getPost", c -> {
			JSONObject post = c.state.get("posts", "id", c.params.getInt("postId"), "游记不存在！");
			JSONObject user = c.state.user(post.getLong("uid"));
			JSONObject data = c.item(post, "id", "title", "pro", "bbm", "content");
			data.put("updateTime", post.getString("date"));
			data.put("nick", user.getString("nick"));
			data.put("account", user.getString("account"));
			data.put("avatar", c.url(user.optString("avatar")));
			return data;
		});
		d.add("strategy.proPost", c -> {
			// a like for a travel note
			JSONObject post = c.state.get("posts", "id", c.params.getInt("postId"), "游记不存在！");
			post.put("pro", post.getInt("pro") + 1);
			return null;
		});
		d.add("common.listDoc", c -> {
			List<JSONObject> docs = new ArrayList<>();
			for (JSONObject doc : c.state.items("docs")) {
				if (doc.getInt("cityId") == c.params.getInt("cityId") && doc.getString("modCode").equals(c.params.getString("modCode"))) {
					docs.add(c.item(doc, "id", "title", "desc"));
				}
			}
			return State.page(docs, c.params, "docs");
		});
		d.add("common.getDoc", c -> {
			JSONObject doc = c.state.get("docs", "id", c.params.getInt("docId"), "文章不存在！");
			return c.item(doc, "content", "url");
		});
		d.add("common.getWeather", c -> {
			JSONObject weather = c.state.data.getJSONObject("weather").optJSONObject(c.params.getString("cityName"));
			if (weather == null) throw new Exception("暂无天气信息！");
			JSONObject data = new JSONObject();
			data.put("iconUrl", c.url(weather.getString("picture")));
			data.put("temperature", weather.getString("temperature"));
			return data;
		});
	}

	private static JSONObject city(Dispatcher.Call c, JSONObject city) throws Exception {
		return c.item(city, "id", "guid", "name", "spell", "firstLetter", "hot");
	}
}
