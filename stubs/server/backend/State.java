// Stand-in for the app's backend (the real one cannot be had): the server's whole state, in memory.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seeded from data.json, whose top-level lists (users, cities, posts, contacts ...) are changed in
 * place; a service may add lists of its own with list(key). Services touch it only while the
 * dispatcher holds its lock.
 */
public class State {
	public final JSONObject data;
	/** Codes waiting to be checked (SMS, captcha) and other small flags, by key. */
	public final Map<String, String> codes = new HashMap<>();
	/** Uploaded files, served under /pictures/ like the seeded pictures. */
	public final Map<String, byte[]> uploads = new HashMap<>();
	private final Random random = new Random();
	private int lastId = 10000;

	State(String file) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	public int nextId() {
		return ++lastId;
	}

	public JSONArray list(String key) throws Exception {
		if (!data.has(key)) data.put(key, new JSONArray());
		return data.getJSONArray(key);
	}

	public List<JSONObject> items(String key) throws Exception {
		JSONArray array = list(key);
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
		return items;
	}

	/** The first item of the list whose field equals value (compared as text), or null. */
	public JSONObject find(String key, String field, Object value) throws Exception {
		for (JSONObject item : items(key)) {
			if (String.valueOf(item.opt(field)).equals(String.valueOf(value))) return item;
		}
		return null;
	}

	/** The items of the list whose field equals value (compared as text), the last added first. */
	public List<JSONObject> newest(String key, String field, Object value) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items(key)) {
			if (String.valueOf(item.opt(field)).equals(String.valueOf(value))) found.add(0, item);
		}
		return found;
	}

	/** The item of the list whose field equals value; the reason missing is the answer when there is none. */
	public JSONObject get(String key, String field, Object value, String missing) throws Exception {
		JSONObject item = find(key, field, value);
		if (item == null) throw new Exception(missing);
		return item;
	}

	public JSONObject user(long uid) throws Exception {
		return get("users", "uid", uid, "用户不存在！");
	}

	/** A fresh code of the given length, kept under key until checkCode takes it. */
	public String newCode(String key, int length) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) code.append(random.nextInt(10));
		codes.put(key, code.toString());
		return code.toString();
	}

	/** Sends an SMS code: here it is printed on the console. */
	public void sms(String key, String mobile) {
		System.out.println("SMS to " + mobile + ": 验证码 " + newCode(key, 6));
	}

	public boolean checkCode(String key, String code) {
		boolean ok = code != null && code.equalsIgnoreCase(codes.get(key));
		if (ok) codes.remove(key);
		return ok;
	}

	/** The time now in the pattern, e.g. "yyyy-MM-dd HH:mm" as the seeded lists show it. */
	public static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** One page of items: {maxPage, key: [...]}, after the request's pageIndex (from 1) and pageSize. */
	public static JSONObject page(Collection<JSONObject> items, JSONObject params, String key) throws Exception {
		int size = Math.max(1, params.optInt("pageSize", 15));
		int from = (Math.max(1, params.optInt("pageIndex", 1)) - 1) * size;
		List<JSONObject> all = new ArrayList<>(items);
		JSONObject page = new JSONObject();
		page.put("maxPage", (all.size() + size - 1) / size);
		page.put(key, new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
		return page;
	}
}
