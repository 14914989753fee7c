// Stand-in for the app's backend (the real one cannot be had): cast.* the short casts users post
// to their city, and their likes.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastService {
	static void register(Dispatcher d) {
		d.add("cast.listCast", c -> {
			// a city's casts (cityId) or a user's (uid), newest first
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject cast : c.params.has("cityId") ? c.state.newest("casts", "cityId", c.params.getInt("cityId"))
					: c.state.newest("casts", "uid", c.params.getLong("uid"))) {
				JSONObject user = c.state.user(cast.getLong("uid"));
				JSONObject item = c.item(cast, "id", "time", "content", "pro");
				item.put("nick", user.optString("nick"));
				item.put("avatar", c.url(user.optString("avatar")));
				item.put("imgList", c.urls(cast.getJSONArray("pictures")));
				items.add(item);
			}
			return State.page(items, c.params, "castList");
		});
		d.add("cast.tipCast", c -> {
			// how many casts of the city are newer than maxCastId
			int count = 0;
			for (JSONObject cast : c.state.newest("casts", "cityId", c.params.getInt("cityId"))) {
				if (cast.getInt("id") > c.params.getInt("maxCastId")) count++;
			}
			JSONObject data = new JSONObject();
			data.put("count", count);
			return data;
		});
		d.add("cast.proCast", c -> {
			JSONObject cast = c.state.get("casts", "id", c.params.getInt("castId"), "广播不存在！");
			cast.put("pro", cast.getInt("pro") + 1);
			return null;
		});
		d.add("cast.addCast", c -> {
			c.state.user(c.params.getLong("uid"));
			JSONObject cast = new JSONObject();
			cast.put("id", c.state.nextId());
			cast.put("cityId", c.params.getInt("cityId"));
			cast.put("uid", c.params.getLong("uid"));
			cast.put("time", State.now("yyyy-MM-dd HH:mm"));
			cast.put("content", c.params.getString("content"));
			cast.put("pictures", c.params.has("imgList") ? c.params.getJSONArray("imgList") : new JSONArray());
			cast.put("pro", 0);
			c.state.list("casts").put(cast);
			return null;
		});
	}
}
