// Stand-in for the app's backend (the real one cannot be had): message.* a user's system messages.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageService {
	static void register(Dispatcher d) {
		d.add("message.list", c -> State.page(c.state.newest("messages", "uid", c.params.getLong("uid")), c.params, "msgList"));
		d.add("message.read", c -> {
			for (JSONObject message : chosen(c)) message.put("read", true);
			return null;
		});
		d.add("message.delete", c -> {
			JSONArray messages = c.state.list("messages");
			for (JSONObject message : chosen(c)) messages.remove(c.state.items("messages").indexOf(message));
			return null;
		});
	}

	/** The user's messages named in idList. */
	private static List<JSONObject> chosen(Dispatcher.Call c) throws Exception {
		List<JSONObject> chosen = new ArrayList<>();
		String ids = "," + c.params.getJSONArray("idList").join(",") + ",";
		for (JSONObject message : c.state.items("messages")) {
			if (message.getLong("uid") == c.params.getLong("uid") && ids.contains("," + message.getInt("id") + ",")) chosen.add(message);
		}
		return chosen;
	}
}
