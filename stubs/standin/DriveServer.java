// Stand-in for the Google Drive v2 REST service, on 127.0.0.1, as far as the served
// google-api-services-drive client uses it: files get, files insert with resumable or multipart
// media upload, permissions insert, and the media download of a file's downloadUrl. The client
// reaches it through the system property "drive.server" (its root URL). Tokens are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveServer {
	/** One stored file. */
	public static class DriveFile {
		public final String id;
		public String title;
		public String mimeType;
		public String description;
		public byte[] content;
		public boolean shared;
		public final List<String> permissions = new ArrayList<String>();

		DriveFile(String id) {
			this.id = id;
		}
	}

	private final HttpServer server;
	private final Map<String, DriveFile> files = new HashMap<String, DriveFile>();
	private final Map<String, DriveFile> uploads = new HashMap<String, DriveFile>();
	private final Map<String, ByteArrayOutputStream> uploadBytes = new HashMap<String, ByteArrayOutputStream>();
	private int nextId = 1;

	private DriveServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the server on the port (0 picks a free one); getUrl() gives the root URL. */
	public static DriveServer start(int port) throws IOException {
		DriveServer drive = new DriveServer(port);
		drive.server.start();
		return drive;
	}

	/** The Drive client's root URL (ends with "/"). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Stores a file as if its owner had uploaded it; answers its id. */
	public synchronized String addFile(String title, String mimeType, String description, byte[] content,
			boolean shared) {
		DriveFile file = new DriveFile("f" + (nextId++));
		file.title = title;
		file.mimeType = mimeType;
		file.description = description;
		file.content = content;
		file.shared = shared;
		files.put(file.id, file);
		return file.id;
	}

	public synchronized DriveFile getFile(String id) {
		return files.get(id);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = MmsWebServer.readAll(requestBody(exchange));
			String[] parts = path.split("/");
			// Only GET reads file metadata, and the query is ignored: a fields selection never
			// trims the answer, unlike Drive.
			if (path.startsWith("/drive/v2/files/") && parts.length == 5 && "GET".equals(method)) {
				DriveFile file = files.get(parts[4]);
				if (file == null) {
					// Drive's error body also carries an errors array with domain and reason; this
					// stub sends only code and message.
					sendJson(exchange, 404, error(404, "File not found: " + parts[4]));
				} else {
					sendJson(exchange, 200, toJson(file));
				}
			} else if (path.startsWith("/drive/v2/files/") && parts.length == 6 && "permissions".equals(parts[5])) {
				DriveFile file = files.get(parts[4]);
				if (file == null) {
					sendJson(exchange, 404, error(404, "File not found: " + parts[4]));
					return;
				}
				JSONObject permission = new JSONObject(new String(body, "UTF-8"));
				file.permissions.add(permission.optString("type") + ":" + permission.optString("role"));
				if ("anyone".equals(permission.optString("type"))) {
					file.shared = true;
				}
				// The id is a per-file counter, and the answer echoes the request with it rather
				// than a full drive#permission resource.
				permission.put("id", "p" + file.permissions.size());
				sendJson(exchange, 200, permission.toString());
			} else if (path.startsWith("/download/")) {
				DriveFile file = files.get(path.substring("/download/".length()));
				if (file == null) {
					sendJson(exchange, 404, error(404, "File not found"));
				} else {
					exchange.getResponseHeaders().set("Content-Type", file.mimeType);
					send(exchange, 200, file.content);
				}
			} else if (path.equals("/upload/drive/v2/files") && query != null && query.contains("uploadType=resumable")) {
				resumable(exchange, method, query, body);
			} else if (path.equals("/upload/drive/v2/files") && query != null && query.contains("uploadType=multipart")) {
				multipart(exchange, body);
			} else {
				// Files list, update, delete and every other Drive call end here with 404.
				sendJson(exchange, 404, error(404, "Not Found"));
			}
		} catch (JSONException e) {
			sendJson(exchange, 400, error(400, String.valueOf(e)));
		} catch (RuntimeException e) {
			sendJson(exchange, 400, error(400, String.valueOf(e)));
		}
	}

	private void resumable(HttpExchange exchange, String method, String query, byte[] body)
			throws IOException, JSONException {
		int at = query.indexOf("upload_id=");
		// A session starts whenever upload_id is absent, whatever the method, while Drive starts
		// one only on POST.
		if (at < 0) {
			// start of a session: the metadata comes as JSON, the media follows with PUT
			DriveFile file = fromMetadata(body, exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
			String uploadId = "u" + (nextId++);
			uploads.put(uploadId, file);
			uploadBytes.put(uploadId, new ByteArrayOutputStream());
			exchange.getResponseHeaders().set("Location", getUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			send(exchange, 200, new byte[0]);
			return;
		}
		String uploadId = query.substring(at + "upload_id=".length()).split("&")[0];
		DriveFile file = uploads.get(uploadId);
		if (file == null) {
			sendJson(exchange, 404, error(404, "No upload " + uploadId));
			return;
		}
		ByteArrayOutputStream received = uploadBytes.get(uploadId);
		// The chunk is appended without checking the start offset in Content-Range, so a resent
		// chunk is stored twice, where Drive places each chunk at its stated offset.
		received.write(body);
		// Content-Range "bytes a-b/total", "bytes a-b/*" or "bytes */total"
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		long total = -1;
		if (range != null && !range.endsWith("/*")) {
			total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
		}
		if (total < 0 || received.size() < total) {
			if (received.size() > 0) {
				exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
			}
			send(exchange, 308, new byte[0]);
			return;
		}
		file.content = received.toByteArray();
		uploads.remove(uploadId);
		uploadBytes.remove(uploadId);
		files.put(file.id, file);
		sendJson(exchange, 200, toJson(file));
	}

	private void multipart(HttpExchange exchange, byte[] body) throws IOException, JSONException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		String text = new String(body, "ISO-8859-1");
		List<String> sections = new ArrayList<String>();
		int from = text.indexOf(boundary);
		while (from >= 0) {
			int next = text.indexOf(boundary, from + boundary.length());
			if (next < 0) {
				break;
			}
			sections.add(text.substring(from + boundary.length(), next));
			from = next;
		}
		if (sections.size() < 2) {
			sendJson(exchange, 400, error(400, "multipart body needs metadata and media"));
			return;
		}
		String metadata = partBody(sections.get(0));
		String mediaPart = sections.get(1);
		String mediaType = null;
		for (String line : mediaPart.substring(0, mediaPart.indexOf("\r\n\r\n")).split("\r\n")) {
			if (line.toLowerCase().startsWith("content-type:")) {
				mediaType = line.substring("content-type:".length()).trim();
			}
		}
		DriveFile file = fromMetadata(metadata.getBytes("ISO-8859-1"), mediaType);
		file.content = partBody(mediaPart).getBytes("ISO-8859-1");
		files.put(file.id, file);
		sendJson(exchange, 200, toJson(file));
	}

	private static String partBody(String section) {
		String content = section.substring(section.indexOf("\r\n\r\n") + 4);
		return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
	}

	private DriveFile fromMetadata(byte[] json, String mediaType) throws IOException, JSONException {
		JSONObject metadata = json.length == 0 ? new JSONObject() : new JSONObject(new String(json, "UTF-8"));
		DriveFile file = new DriveFile("f" + (nextId++));
		file.title = metadata.optString("title", "Untitled");
		file.mimeType = metadata.has("mimeType") ? metadata.getString("mimeType") : mediaType;
		file.description = metadata.has("description") ? metadata.getString("description") : null;
		return file;
	}

	private String toJson(DriveFile file) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("kind", "drive#file");
		json.put("id", file.id);
		json.put("title", file.title);
		json.put("mimeType", file.mimeType);
		if (file.description != null) {
			json.put("description", file.description);
		}
		json.put("fileSize", Long.toString(file.content == null ? 0 : file.content.length));
		json.put("shared", file.shared);
		json.put("downloadUrl", getUrl() + "download/" + file.id);
		return json.toString();
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
	}

	private static InputStream requestBody(HttpExchange exchange) throws IOException {
		byte[] raw = MmsWebServer.readAll(exchange.getRequestBody());
		InputStream in = new ByteArrayInputStream(raw);
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in;
	}

	private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, code, json.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.getResponseBody().close();
	}

	/** Runs the server alone: argument the port (default 8084). */
	public static void main(String[] args) throws IOException {
		DriveServer drive = start(args.length > 0 ? Integer.parseInt(args[0]) : 8084);
		System.out.println("Drive stand-in at " + drive.getUrl());
	}
}
