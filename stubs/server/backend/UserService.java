// Stand-in for the app's backend (the real one cannot be had): user.* accounts, codes and profiles.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserService {
	/** updateInfo's keys and the user fields they set. */
	private static final String[][] InfoKeys = { { "u_age_des", "ageDes" }, { "u_gender", "gender" },
			{ "u_avatar", "avatar" }, { "city_guid", "cityGuid" }, { "f_good_at", "goodAt" }, { "f_intro", "intro" } };

	static void register(Dispatcher d) {
		d.add("user.login", c -> {
			JSONObject user = c.state.find("users", "account", c.params.getString("usr"));
			if (user == null || !user.getString("pwd").equals(c.params.getString("pwd"))) throw new Exception("用户名或密码错误！");
			return info(c, user);
		});
		d.add("user.checkLogin", c -> info(c, c.state.user(c.params.getLong("uid"))));
		d.add("user.sendRegSms", c -> {
			if (c.state.find("users", "account", c.params.getString("usr")) != null) throw new Exception("用户名已存在！");
			c.state.sms("reg:" + c.params.getString("mobile"), c.params.getString("mobile"));
			return null;
		});
		d.add("user.reg", c -> {
			String usr = c.params.getString("usr");
			if (c.state.find("users", "account", usr) != null) throw new Exception("用户名已存在！");
			if (!c.state.checkCode("reg:" + c.params.getString("mobile"), c.params.getString("code"))) throw new Exception("短信验证码错误！");
			JSONObject user = new JSONObject();
			user.put("uid", c.state.nextId());
			user.put("account", usr);
			user.put("pwd", c.params.getString("pwd"));
			user.put("nick", "");
			user.put("mobile", c.params.getString("mobile"));
			user.put("uno", String.valueOf(100000 + user.getInt("uid")));
			user.put("avatar", "");
			user.put("isFriend", false);
			user.put("friendStatus", "");
			user.put("balance", 0);
			c.state.list("users").put(user);
			return null;
		});
		d.add("user.sendPwdSms", c -> {
			JSONObject user = named(c);
			if (user.optString("mobile").isEmpty()) throw new Exception("未绑定手机！");
			c.state.sms("pwd:" + user.getString("account"), user.getString("mobile"));
			JSONObject data = new JSONObject();
			data.put("reason", "验证码已发送至" + mask(user.getString("mobile")) + "，请注意查收短信！");
			return data;
		});
		d.add("user.pwd", c -> {
			JSONObject user = named(c);
			String step = "pwdStep:" + user.getString("account");
			JSONObject data = new JSONObject();
			switch (c.params.getInt("step")) {
			case 1:
				if (!c.state.checkCode("captcha:" + c.params.optString("codeTag"), c.params.optString("code"))) throw new Exception("验证码错误！");
				c.state.codes.put(step, "1");
				data.put("bindList", bindList(user));
				break;
			case 2:
				if (!"1".equals(c.state.codes.get(step))) throw new Exception("请先输入用户名和验证码！");
				if (!c.state.checkCode("pwd:" + user.getString("account"), c.params.getString("code"))) throw new Exception("短信验证码错误！");
				c.state.codes.put(step, "2");
				break;
			default:
				if (!"2".equals(c.state.codes.get(step))) throw new Exception("请先验证手机！");
				c.state.codes.remove(step);
				user.put("pwd", c.params.getString("password"));
			}
			data.put("vid", user.getInt("uid"));
			return data;
		});
		d.add("user.updateInfo", c -> {
			JSONObject user = c.state.user(c.params.getLong("uid"));
			for (String[] key : InfoKeys) {
				if (key[0].equals(c.params.optString("key"))) {
					user.put(key[1], c.params.getString("value"));
					return null;
				}
			}
			throw new Exception("不能修改该资料！");
		});
		d.add("user.updateLoginPwd", c -> {
			JSONObject user = c.state.user(c.params.getLong("uid"));
			if (!user.getString("pwd").equals(c.params.getString("oldPwd"))) throw new Exception("原密码错误！");
			user.put("pwd", c.params.getString("newPwd"));
			return null;
		});
		d.add("user.sendBindSms", c -> {
			checked(c);
			c.state.sms("bind:" + c.params.getLong("uid") + ":" + c.params.getString("mobile"), c.params.getString("mobile"));
			return null;
		});
		d.add("user.updateMobile", c -> {
			JSONObject user = checked(c);
			if (!c.state.checkCode("bind:" + c.params.getLong("uid") + ":" + c.params.getString("mobile"), c.params.getString("code"))) throw new Exception("短信验证码错误！");
			user.put("mobile", c.params.getString("mobile"));
			return null;
		});
		d.add("user.getBind", c -> {
			JSONObject data = new JSONObject();
			data.put("bindList", bindList(c.state.user(c.params.getLong("uid"))));
			return data;
		});
		// the app's heartbeat: no presence is kept (friend.listFriend)
		d.add("user.refresh", c -> null);
		d.add("user.beFriend", c -> {
			JSONObject user = c.state.user(c.params.getLong("uid"));
			if (c.params.optBoolean("quit")) {
				user.put("isFriend", false);
				user.put("friendStatus", "");
			} else if (user.getBoolean("isFriend")) {
				throw new Exception("您已经是当地朋友！");
			} else {
				// the backend's staff would review the request: it stays under review
				user.put("friendStatus", "checking");
				user.put("cityId", c.params.getInt("cityId"));
			}
			return null;
		});
	}

	/** What login and checkLogin answer: the account and its profile. */
	private static JSONObject info(Dispatcher.Call c, JSONObject user) throws Exception {
		JSONObject info = c.item(user, "uid", "account", "nick", "uno", "isFriend", "friendStatus", "gender", "ageDes", "goodAt", "intro");
		info.put("avatarUrl", c.url(user.optString("avatar")));
		JSONObject city = c.state.find("cities", "guid", user.opt("cityGuid"));
		info.put("cityName", city == null ? null : city.getString("name"));
		return info;
	}

	private static JSONObject named(Dispatcher.Call c) throws Exception {
		return c.state.get("users", "account", c.params.getString("usr"), "用户不存在！");
	}

	/** The user of a call that carries the login password. */
	private static JSONObject checked(Dispatcher.Call c) throws Exception {
		JSONObject user = c.state.user(c.params.getLong("uid"));
		if (!user.getString("pwd").equals(c.params.getString("pwd"))) throw new Exception("密码错误！");
		return user;
	}

	private static JSONArray bindList(JSONObject user) throws Exception {
		JSONArray list = new JSONArray();
		if (!user.optString("mobile").isEmpty()) {
			JSONObject bind = new JSONObject();
			bind.put("type", "mobile");
			bind.put("text", mask(user.getString("mobile")));
			list.put(bind);
		}
		return list;
	}

	private static String mask(String mobile) {
		return mobile.length() < 11 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	/** A PNG showing the code's digits, drawn as seven-segment figures (no fonts needed). */
	static byte[] captcha(String code) throws Exception {
		int[] digits = { 63, 6, 91, 79, 102, 109, 125, 7, 127, 111 };
		int[][] segments = { { 0, 0, 14, 3 }, { 11, 0, 3, 12 }, { 11, 12, 3, 12 }, { 0, 21, 14, 3 }, { 0, 12, 3, 12 }, { 0, 0, 3, 12 }, { 0, 11, 14, 3 } };
		BufferedImage image = new BufferedImage(20 * code.length() + 8, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8F4FB));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(new Color(0x1F4E79));
		for (int i = 0; i < code.length(); i++) {
			int bits = digits[code.charAt(i) - '0'];
			for (int s = 0; s < 7; s++) {
				if ((bits & (1 << s)) != 0) g.fillRect(8 + 20 * i + segments[s][0], 6 + segments[s][1], segments[s][2], segments[s][3]);
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
