// Stand-in for the app's backend (the real one cannot be had): a small HTTP server over in-memory
// state seeded from stubs/server/data.json. Run from the project root.
package backend;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /api          {"method","params"} JSON, answered by one flat JSON object (see Dispatcher)
 * POST /upload       multipart/form-data with one file, answered by {"result":"OK","url":...}
 * GET  /captcha      a PNG of a fresh captcha, its tag in the header Captcha-Tag
 * GET  /pictures/X   a picture from stubs/server/pictures, or an uploaded file
 */
public class Server {
	static final String Dir = "stubs/server/";
	/** The state of the server started last: the codes it sent are read there by the tests. */
	public static State state;

	private interface Page {
		void serve(HttpExchange ex) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8163);
		System.out.println("Stand-in backend on http://127.0.0.1:" + port + "/ ; the SMS codes it sends print here.");
	}

	/** Starts a server on the port (0: a free one) and returns the port it listens on. */
	public static int start(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		final State state = Server.state = new State(Dir + "data.json");
		Dispatcher d = new Dispatcher(state);
		UserService.register(d);
		CommonService.register(d);
		ContactService.register(d);
		MessageService.register(d);
		FriendService.register(d);
		CastService.register(d);
		BbmService.register(d);
		MallService.register(d);
		ScenicService.register(d);
		BusService.register(d);
		OrderService.register(d);

		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		context(http, "/api", ex -> {
			JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(ex, "application/json; charset=utf-8", d.dispatch(request, base(ex)).toString().getBytes(StandardCharsets.UTF_8));
		});
		context(http, "/upload", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
			int start = text.indexOf("\r\n\r\n") + 4;
			Matcher name = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(text.substring(0, start));
			String file;
			synchronized (state) {
				file = "upload-" + state.nextId() + (name.find() && name.group(1) != null ? name.group(1) : "");
				state.uploads.put(file, Arrays.copyOfRange(body, start, text.indexOf(boundary, start)));
			}
			JSONObject reply = new JSONObject();
			reply.put("result", "OK");
			reply.put("url", base(ex) + "/pictures/" + file);
			send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		});
		context(http, "/captcha", ex -> {
			String tag, code;
			synchronized (state) {
				tag = "c" + state.nextId();
				code = state.newCode("captcha:" + tag, 4);
			}
			ex.getResponseHeaders().add("Captcha-Tag", tag);
			send(ex, "image/png", UserService.captcha(code));
		});
		context(http, "/pictures/", ex -> {
			String file = new File(ex.getRequestURI().getPath()).getName();
			byte[] bytes;
			synchronized (state) {
				bytes = state.uploads.get(file);
			}
			if (bytes == null) bytes = Files.readAllBytes(new File(Dir + "pictures", file).toPath());
			send(ex, file.endsWith(".png") ? "image/png" : file.endsWith(".mp4") ? "audio/mp4" : "application/octet-stream", bytes);
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http.getAddress().getPort();
	}

	private static void context(HttpServer http, String path, Page page) {
		http.createContext(path, ex -> {
			try {
				page.serve(ex);
			} catch (Exception e) {
				System.out.println(path + ": " + e);
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
	}

	/** The address the client used, so that URLs work whatever port or host the server has. */
	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
