package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Plain stand-in for the game's HTTP server (a game's server is not rebuilt), on 127.0.0.1 at the
 * port it is given (the setting game.http.port; 0 picks a free one):
 * POST /generate issues an order: func "wechat" answers WeChat's pay fields, any other func an
 * invoice {"invoice","product"}; POST /verify answers "success" only for an invoice it issued and
 * not yet verified, else "fail"; GET /login?code=..&clientId=.. exchanges a WeChat code for
 * {"code":0,"id","name"}, or {"code":1,"errmsg"} for an empty code.
 */
public class GameHttpServer {
	private final HttpServer server;
	private final Set<String> issued = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();

	private GameHttpServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String body = answer(ex.getRequestURI().getPath(), form(ex));
					byte[] bytes = body.getBytes("UTF-8");
					ex.sendResponseHeaders(200, bytes.length);
					OutputStream out = ex.getResponseBody();
					out.write(bytes);
					out.close();
				} catch (Exception e) {
					try {
						ex.sendResponseHeaders(500, -1);
					} catch (Exception ignored) {
						// the client went away
					}
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	public static GameHttpServer start(int port) throws Exception {
		return new GameHttpServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String answer(String path, Map<String, String> form) throws Exception {
		if (path.endsWith("/generate")) {
			String invoice = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			issued.add(invoice);
			if ("wechat".equals(form.get("func"))) {
				Map<String, String> order = new TreeMap<String, String>();
				order.put("appid", "wx" + form.get("clientId"));
				order.put("partnerid", String.valueOf(form.get("clientId")));
				order.put("prepayid", invoice);
				order.put("noncestr", Long.toHexString(random.nextLong()));
				order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				order.put("package", "Sign=WXPay");
				order.put("sign", md5(order.toString()));
				return new JSONObject(order).toString();
			}
			return new JSONObject().put("invoice", invoice).put("product", form.get("product")).toString();
		}
		if (path.endsWith("/verify")) {
			return issued.remove(form.get("invoice")) ? "success" : "fail";
		}
		if (path.endsWith("/login")) {
			String code = form.get("code");
			if (code == null || code.isEmpty()) {
				return new JSONObject().put("code", 1).put("errmsg", "invalid code").toString();
			}
			String id = md5(code).substring(0, 16);
			return new JSONObject().put("code", 0).put("id", id).put("name", "player_" + id.substring(0, 6)).toString();
		}
		return "";
	}

	private static Map<String, String> form(HttpExchange ex) throws Exception {
		String query = ex.getRequestURI().getRawQuery();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		String all = (query == null ? "" : query) + "&" + body.toString("UTF-8");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
