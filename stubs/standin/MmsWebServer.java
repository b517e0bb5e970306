// Stand-in for the MMS web service (photo sharing site) that app.server.ServerClient talks to,
// on 127.0.0.1. Sessions are opened per account; login is granted unless a test refuses the
// account; uploaded photos keep their description and config, and a photo's config is served
// back as the photo project of the same id. The billing check answers the purchases it holds
// for the account: none, unless a test's own call adds one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MmsWebServer {
	/** One uploaded photo. */
	public static class Photo {
		public final long id;
		public final String account;
		public final String description;
		public final String config;
		public final byte[] image;

		Photo(long id, String account, String description, String config, byte[] image) {
			this.id = id;
			this.account = account;
			this.description = description;
			this.config = config;
			this.image = image;
		}
	}

	private final HttpServer server;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Set<String> refused = new HashSet<String>();
	private final Map<String, List<String>> purchases = new HashMap<String, List<String>>();
	private final List<Photo> photos = new ArrayList<Photo>();
	private int nextSession = 1;

	private MmsWebServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the server on the port (0 picks a free one); getUrl() gives its address. */
	public static MmsWebServer start(int port) throws IOException {
		MmsWebServer web = new MmsWebServer(port);
		web.server.start();
		return web;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void refuseLogin(String account) {
		refused.add(account);
	}

	public synchronized void addPurchase(String account, String productJson) {
		if (!purchases.containsKey(account)) {
			purchases.put(account, new ArrayList<String>());
		}
		purchases.get(account).add(productJson);
	}

	public synchronized List<Photo> getPhotos() {
		return new ArrayList<Photo>(photos);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if (!path.equals("/photos")) {
				params.putAll(parse(new String(body, "UTF-8")));
			}
			String account = sessions.get(params.get("session"));
			if (path.equals("/session") && "POST".equals(exchange.getRequestMethod())) {
				String name = params.get("account");
				if (name == null || name.length() == 0) {
					send(exchange, 400, "no account");
					return;
				}
				String id = "s" + (nextSession++);
				sessions.put(id, name);
				send(exchange, 200, id);
			} else if (path.equals("/login")) {
				if (account == null || refused.contains(account)) {
					send(exchange, 403, "login refused");
				} else {
					send(exchange, 200, "ok");
				}
			} else if (path.equals("/photos")) {
				if (account == null) {
					send(exchange, 403, "no session");
					return;
				}
				long id = photos.size() + 1;
				photos.add(new Photo(id, account, params.get("description"), params.get("config"), body));
				send(exchange, 200, Long.toString(id));
			} else if (path.startsWith("/photoProjects/")) {
				long id = Long.parseLong(path.substring("/photoProjects/".length()));
				if (id < 1 || id > photos.size()) {
					send(exchange, 404, "no photo project " + id);
				} else {
					send(exchange, 200, photos.get((int) id - 1).config);
				}
			} else if (path.equals("/billing/check")) {
				if (account == null) {
					send(exchange, 403, "no session");
					return;
				}
				StringBuilder list = new StringBuilder("[");
				List<String> bought = purchases.get(account);
				if (bought != null) {
					for (String product : bought) {
						list.append(list.length() > 1 ? "," : "").append(product);
					}
				}
				send(exchange, 200, list.append("]").toString());
			} else {
				send(exchange, 404, "not found");
			}
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.length() == 0) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Runs the server alone: argument the port (default 8082). */
	public static void main(String[] args) throws IOException {
		MmsWebServer web = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
		System.out.println("MMS web stand-in at " + web.getUrl());
	}
}
