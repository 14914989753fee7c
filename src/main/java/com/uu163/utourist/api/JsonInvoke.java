/*
 * Sends every backend exchange as one HTTP request. invoke builds the call body with getParam,
 * opens a POST with open, and passes the bytes to send, which writes them, reads the whole reply
 * and parses it as a JSONObject. asyncInvoke runs invoke on the shared pool and turns the reply,
 * or its failure, into one listener call on the main thread. uploadImage reuses open and send with
 * a multipart body, and getCaptcha makes its own GET. Nothing is kept between calls except the
 * thread pool.
 */
package com.uu163.utourist.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls the backend: a POST of {"method":..., "params":{...}} as JSON to <server>/api, answered by
 * one flat JSON object whose result is "OK", or another value with a reason. The server address is
 * the system property utourist.server, read at each call; it defaults to this machine.
 */
public class JsonInvoke {
	/**
	 * Each asyncInvoke with a listener calls exactly one of these, on the main thread; a missing
	 * reason field reaches onNG as "", since optString returns "" for it.
	 */
	public static interface OnResultListener {
		void onOK(JSONObject result);
		void onNG(boolean netError, String reason);
	}

	/**
	 * Used as both the connect and the read timeout, in milliseconds, by invoke's two-argument
	 * form, uploadImage and getCaptcha.
	 */
	private static final int Timeout = 15000;
	private static final String NetError = "网络连接失败，请稍后重试！";
	/**
	 * A cached pool takes an idle thread or starts a new one, so a call that blocks for a long
	 * time does not hold up the others.
	 */
	private static final ExecutorService mPool = Executors.newCachedThreadPool();

	private static String server() {
		return System.getProperty("utourist.server", "http://127.0.0.1:8163");
	}

	/**
	 * Runs the call on a worker thread; the listener, if any, is called on the main thread: onOK
	 * with the whole reply, onNG(false, reason) when the server refuses, onNG(true, ...) when the
	 * network fails.
	 */
	public static void asyncInvoke(final String method, final JSONObject params, final OnResultListener listener) {
		mPool.execute(new Runnable() {
			@Override public void run() {
				// Stays null when invoke throws, and that is how the main-thread step tells a
				// network failure from a server answer.
				JSONObject rsp = null;
				try {
					rsp = invoke(method, params);
				} catch (Exception ex) {
					// no reply: the network failed
				}
				// Copied into a final local because the anonymous Runnable below can capture only
				// final variables, and rsp is assigned twice.
				final JSONObject reply = rsp;
				if (listener != null) {
					// Posting to a Handler on the main looper lets listeners touch views; the OK
					// or NG decision is made there as well.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override public void run() {
							if (reply == null) {
								listener.onNG(true, NetError);
							} else if ("OK".equals(reply.optString("result"))) {
								listener.onOK(reply);
							} else {
								listener.onNG(false, reply.optString("reason"));
							}
						}
					});
				}
			}
		});
	}

	public static JSONObject invoke(String method, JSONObject params) throws Exception {
		return invoke(method, params, Timeout);
	}

	/** Blocks until the reply arrives and returns it whatever its result; throws when the network fails. */
	public static JSONObject invoke(String method, JSONObject params, int timeout) throws Exception {
		HttpURLConnection conn = open(getAsyncUrl(), timeout);
		conn.setRequestProperty("Content-Type", "application/json");
		// Example: method "mall.getVendor" with params {"vendorId":7} sends
		// {"method":"mall.getVendor","params":{"vendorId":7}} as UTF-8, the same charset send
		// decodes the reply with.
		return send(conn, getParam(method, params).getBytes("UTF-8"));
	}

	/** Sends the bytes as the file fileName in the form field fieldName; the reply holds the file's url. */
	public static JSONObject uploadImage(String fileName, String fieldName, byte[] data) throws Exception {
		String boundary = "----utourist" + System.currentTimeMillis();
		HttpURLConnection conn = open(server() + "/upload", Timeout);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// One part: the boundary line, the disposition with field and file name, the content type,
		// a blank line, then the raw bytes.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return send(conn, body.toByteArray());
	}

	/** Gets a fresh captcha: result (Boolean), and tag and image (Bitmap), or reason. */
	public static Map<String, Object> getCaptcha() {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(server() + "/captcha").openConnection();
			conn.setConnectTimeout(Timeout);
			conn.setReadTimeout(Timeout);
			InputStream in = conn.getInputStream();
			// The tag comes only from the Captcha-Tag response header.
			map.put("tag", conn.getHeaderField("Captcha-Tag"));
			map.put("image", BitmapFactory.decodeStream(in));
			in.close();
			// Success depends only on the header: image can be null when decoding fails while
			// result is still true.
			map.put("result", map.get("tag") != null);
		} catch (Exception ex) {
			map.put("result", false);
		}
		// Both paths above store a Boolean under result, so this cast never meets null.
		if (!(Boolean) map.get("result")) {
			map.put("reason", "获取验证码失败！");
		}
		return map;
	}

	/** The address that every call, the long poll included, is posted to. */
	public static String getAsyncUrl() {
		return server() + "/api";
	}

	/** The request body of a call. */
	public static String getParam(String method, JSONObject params) {
		// quote escapes the method name and wraps it in quotes; params goes in through string
		// concatenation, so a null params appears as the text null.
		return "{\"method\":" + JSONObject.quote(method) + ",\"params\":" + params + "}";
	}

	private static HttpURLConnection open(String url, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn;
	}

	private static JSONObject send(HttpURLConnection conn, byte[] body) throws Exception {
		// The body must be written and closed before getInputStream, which sends the request and
		// waits for the reply. A 4xx or 5xx status makes getInputStream throw, and callers see
		// that as a network failure.
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		for (int n = in.read(bytes); n != -1; n = in.read(bytes)) {
			buf.write(bytes, 0, n);
		}
		in.close();
		// Throws JSONException when the reply is not one JSON object; asyncInvoke reports that as
		// a network failure too.
		return new JSONObject(buf.toString("UTF-8"));
	}
}
