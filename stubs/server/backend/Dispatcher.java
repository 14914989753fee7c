// Stand-in for the app's backend (the real one cannot be had): routes each call to its handler.
package backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A call arrives as {"method":"service.name","params":{...}} and is answered by one flat object:
 * the handler's data with result "OK", or result "NG" and the reason of the exception it threw.
 *
 * To add a service: write a class backend.XxxService with a static register(Dispatcher d) that
 * calls d.add("xxx.name", c -> {...}) once per method, and call it in Server.start. A handler reads
 * c.params, works on c.state and returns a new JSONObject (or null for no data); c.url(picture)
 * turns a picture's name into a URL, c.item(...) copies an item's keys. Handlers run one at a time, holding c.state's lock; one that
 * must wait (a long poll) calls c.state.wait(ms), which lets the others run, and whoever makes
 * news calls c.state.notifyAll().
 */
public class Dispatcher {
	public interface Handler {
		JSONObject handle(Call c) throws Exception;
	}

	public static class Call {
		public final JSONObject params;
		public final State state;
		private final String base;

		Call(JSONObject params, State state, String base) {
			this.params = params;
			this.state = state;
			this.base = base;
		}

		/** The URL of a picture named in data.json or uploaded; a full URL is kept as it is. */
		public String url(String picture) {
			if (picture == null || picture.isEmpty() || picture.contains("://")) return picture;
			return base + "/pictures/" + picture;
		}

		/** The URLs of the pictures. */
		public JSONArray urls(JSONArray pictures) throws Exception {
			JSONArray urls = new JSONArray();
			for (int i = 0; i < pictures.length(); i++) urls.put(url(pictures.getString(i)));
			return urls;
		}

		/** A new object with the item's keys, and figureUrl, the URL of its picture, when it has one. */
		public JSONObject item(JSONObject from, String... keys) throws Exception {
			JSONObject item = new JSONObject();
			for (String key : keys) item.put(key, from.opt(key));
			if (from.has("picture")) item.put("figureUrl", url(from.getString("picture")));
			return item;
		}
	}

	private final Map<String, Handler> handlers = new HashMap<>();
	final State state;

	Dispatcher(State state) {
		this.state = state;
	}

	public void add(String method, Handler handler) {
		handlers.put(method, handler);
	}

	/** base is the address the request came to, e.g. http://127.0.0.1:8163. */
	JSONObject dispatch(JSONObject request, String base) throws Exception {
		String method = request.optString("method");
		JSONObject params = request.optJSONObject("params");
		Handler handler = handlers.get(method);
		try {
			if (handler == null) throw new Exception("不支持的调用：" + method);
			synchronized (state) {
				JSONObject data = handler.handle(new Call(params == null ? new JSONObject() : params, state, base));
				JSONObject reply = new JSONObject(data == null ? "{}" : data.toString());
				reply.put("result", "OK");
				return reply;
			}
		} catch (Exception ex) {
			String reason = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			System.out.println(method + " refused: " + reason);
			JSONObject reply = new JSONObject();
			reply.put("result", "NG");
			reply.put("reason", reason);
			return reply;
		}
	}
}
