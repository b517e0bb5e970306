// Stand-in for the asset store server the app reaches at MMSApplication.storeUrl (see the class comment).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the asset store server (storeUrl of MMSApplication), on 127.0.0.1. It holds the
 * packages it was given: /store/download answers {fileName, downloadUrl} for one of them, and
 * refuses a paid id (any id not starting with "mms2") unless a purchase of it is recorded and the
 * request carries its downloadKey; /files/<fileName> serves the package with its Content-Length;
 * /store/billingcheckV3 answers the product entry of the purchase named by signedData when that
 * purchase is recorded, else an empty list; /store/version lists the packages held, each with the
 * time it was added, as the featured catalogue and the app versions registered by addVersion;
 * /sp/shopping.html is a plain page with install links.
 * No purchase is recorded unless a test's own call adds one.
 */
public class StoreServer {
	/** One package the store sells. */
	static class Product {
		final String productId;
		final int serialNo;
		final String name;
		final String extractKey;
		final String downloadKey;
		final byte[] data;
		/** When it was put on sale, in epoch milliseconds. */
		final long time = System.currentTimeMillis();

		Product(String productId, int serialNo, String name, String extractKey, byte[] data) {
			this.productId = productId;
			this.serialNo = serialNo;
			this.name = name;
			this.extractKey = extractKey;
			this.downloadKey = productId + "." + serialNo + "." + UUID.randomUUID().toString().replace("-", "");
			this.data = data;
		}

		String fileName() {
			return productId + "." + serialNo + ".mmsprd";
		}
	}

	private final HttpServer server;
	private final Map<String, Product> products = new LinkedHashMap<String, Product>();
	private final Set<String> purchases = new HashSet<String>();
	/** The current version code of each app, by package name. */
	private final Map<String, Integer> versions = new LinkedHashMap<String, Integer>();

	private StoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the server on the port (0 picks a free one); getUrl() gives its address. */
	public static StoreServer start(int port) throws IOException {
		StoreServer store = new StoreServer(port);
		store.server.start();
		return store;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Puts a package on sale; extractKey is the password the package file is encrypted with ("" for none). */
	public synchronized void addPackage(String productId, int serialNo, String name, String extractKey, byte[] data) {
		products.put(productId, new Product(productId, serialNo, name, extractKey, data));
	}

	/** Records a purchase of the product (a test's own call: nothing else buys). */
	public synchronized void addPurchase(String productId) {
		purchases.add(productId);
	}

	/** Registers an app's current version code; an installed app older than it is asked to update. */
	public synchronized void addVersion(String packageName, int versionCode) {
		versions.put(packageName, versionCode);
	}

	private static boolean isFree(String productId) {
		return productId.startsWith("mms2");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = MmsWebServer.parse(exchange.getRequestURI().getRawQuery());
			params.putAll(MmsWebServer.parse(new String(MmsWebServer.readAll(exchange.getRequestBody()), "UTF-8")));
			if (path.equals("/store/download")) {
				Product product = products.get(params.get("productId"));
				if (product == null) {
					MmsWebServer.send(exchange, 404, "no product " + params.get("productId"));
				} else if (!isFree(product.productId) && !(purchases.contains(product.productId)
						&& product.downloadKey.equals(params.get("downloadKey")))) {
					MmsWebServer.send(exchange, 403, "not purchased");
				} else {
					JSONObject json = new JSONObject();
					json.put("fileName", product.fileName());
					json.put("downloadUrl", getUrl() + "/files/" + product.fileName());
					MmsWebServer.send(exchange, 200, json.toString());
				}
			} else if (path.startsWith("/files/")) {
				String fileName = path.substring("/files/".length());
				for (Product product : products.values()) {
					if (product.fileName().equals(fileName)) {
						exchange.sendResponseHeaders(200, product.data.length);
						OutputStream out = exchange.getResponseBody();
						out.write(product.data);
						out.close();
						return;
					}
				}
				MmsWebServer.send(exchange, 404, "no file " + fileName);
			} else if (path.equals("/store/billingcheckV3")) {
				JSONArray list = new JSONArray();
				String productId = new JSONObject(params.get("signedData")).optString("productId");
				Product product = products.get(productId);
				if (product != null && purchases.contains(productId)) {
					JSONObject item = new JSONObject();
					item.put("productId", product.productId);
					item.put("version", Integer.toString(product.serialNo));
					item.put("serialNo", product.serialNo);
					item.put("downloadKey", product.downloadKey);
					item.put("extractKey", product.extractKey);
					item.put("defaultName", product.name);
					item.put("languages", new JSONArray());
					list.put(item);
				}
				MmsWebServer.send(exchange, 200, list.toString());
			} else if (path.equals("/store/version")) {
				// VersionCheckService: the featured catalogue (the packages held) and the registered app versions.
				JSONArray catalogue = new JSONArray();
				for (Product product : products.values()) {
					catalogue.put(new JSONObject().put("productId", product.productId).put("serialNo", product.serialNo)
							.put("time", product.time));
				}
				JSONArray apps = new JSONArray();
				for (Map.Entry<String, Integer> version : versions.entrySet()) {
					apps.put(new JSONObject().put("packageName", version.getKey()).put("serialNo", version.getValue()));
				}
				MmsWebServer.send(exchange, 200, new JSONObject().put("products", catalogue)
						.put("versions", apps).toString());
			} else if (path.equals("/sp/shopping.html")) {
				StringBuilder page = new StringBuilder("<html><body><ul>");
				for (Product product : products.values()) {
					String cmd = isFree(product.productId) ? "installFreeProduct" : "installProduct";
					page.append("<li><a href=\"https://assets.vendor.example/").append(cmd).append('/')
							.append(product.productId).append("\">").append(product.name).append("</a></li>");
				}
				MmsWebServer.send(exchange, 200, page.append("</ul></body></html>").toString());
			} else {
				MmsWebServer.send(exchange, 404, "not found");
			}
		} catch (JSONException | RuntimeException e) {
			MmsWebServer.send(exchange, 400, String.valueOf(e));
		}
	}

	/** Runs the server alone: argument the port (default 8083). */
	public static void main(String[] args) throws IOException {
		StoreServer store = start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
		System.out.println("Store stand-in at " + store.getUrl());
	}
}
