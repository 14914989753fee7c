// Stand-in for the app's backend (the real one cannot be had): contact.* a user's frequent travellers.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactService {
	static void register(Dispatcher d) {
		d.add("contact.list", c -> {
			JSONArray list = new JSONArray();
			for (JSONObject contact : c.state.items("contacts")) {
				if (contact.getLong("uid") == c.params.getLong("uid")) list.put(contact);
			}
			JSONObject data = new JSONObject();
			data.put("contactList", list);
			return data;
		});
		d.add("contact.save", c -> {
			// without an id a new contact is added, with one that contact is changed
			JSONObject contact = new JSONObject();
			if (c.params.has("id")) {
				contact = find(c);
			} else {
				contact.put("id", c.state.nextId());
				contact.put("uid", c.params.getLong("uid"));
				c.state.list("contacts").put(contact);
			}
			for (String key : new String[] { "name", "identityNo", "mobile" }) contact.put(key, c.params.getString(key));
			JSONObject data = new JSONObject();
			data.put("id", contact.getInt("id"));
			return data;
		});
		d.add("contact.delete", c -> {
			c.state.list("contacts").remove(c.state.items("contacts").indexOf(find(c)));
			return null;
		});
	}

	private static JSONObject find(Dispatcher.Call c) throws Exception {
		JSONObject contact = c.state.find("contacts", "id", c.params.getInt("id"));
		if (contact == null || contact.getLong("uid") != c.params.getLong("uid")) throw new Exception("常旅客不存在！");
		return contact;
	}
}
