/*
 * Wraps each web-service call in a fresh HttpURLConnection: post writes the request body and
 * returns the connection, and readText checks for HTTP 200, reads the answer as UTF-8 and
 * disconnects. The session id returned by updateSession is kept in the session field and sent with
 * login, uploadPhoto and checkBilling, so updateSession must run first; reset clears it. Failures
 * surface as IOException, except a 403 on login, which becomes LoginException.
 */
package app.server;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthException;

import info.alvorio.mms.billingmanager.BillingContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

/**
 * Client of the MMS web service. A session is opened for a Google account, then logged in; photos
 * are uploaded with their description and scene config, and a photo's config is read back as a
 * photo project.
 * <p>
 * Protocol (plain HTTP, form-encoded parameters, text answers):
 * POST /session account → session id; POST /login session → 200, or 403 when refused;
 * POST /photos?session&amp;description&amp;config with the image bytes as body → photo id;
 * GET /photoProjects/&lt;id&gt; → config text; POST /billing/check session, signedData, signature →
 * JSON product list of the account's purchases.
 * The server address is the system property "mms.web".
 */
public class ServerClient {
	private static final Logger logger = Logger.getLogger(ServerClient.class.getName());

	/**
	 * Read once per instance from the system property; every request path starts with a slash and
	 * is appended to it, so the address must not end with a slash.
	 */
	private final String baseUrl;
	/**
	 * Null until updateSession succeeds and again after reset; encode turns null into an empty
	 * parameter value.
	 */
	private String session;

	public ServerClient() {
		baseUrl = System.getProperty("mms.web", "https://mmsweb.example");
	}

	/**
	 * The answer body itself is the session id; a non-200 answer throws from readText before the
	 * assignment, so the previous session stays unchanged.
	 */
	public void updateSession(Context context, String account) throws IOException, GoogleAuthException {
		session = readText(post("/session", "account=" + encode(account), "application/x-www-form-urlencoded"));
		logger.info("session for " + account);
	}

	public void login(Context context) throws LoginException, IOException {
		HttpURLConnection connection = post("/login", "session=" + encode(session),
				"application/x-www-form-urlencoded");
		// The refusal is checked before readText so it becomes LoginException rather than the
		// generic IOException; readText is skipped on this path, hence the explicit disconnect.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			connection.disconnect();
			throw new LoginException("login refused");
		}
		// Any other non-200 code throws IOException here; a 200 body is read and discarded.
		readText(connection);
	}

	public void uploadPhoto(Context context, Uri uri, String description, String propertiesXml) throws IOException {
		// A null stream from the content resolver is turned into an IOException before anything is
		// sent.
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot open " + uri);
		}
		// The whole image is held in memory, because fixed-length streaming in post needs the byte
		// count before sending.
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				image.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// Description and config travel URL-encoded in the query string, while the body carries
		// only the image bytes.
		String query = "/photos?session=" + encode(session) + "&description=" + encode(description)
				+ "&config=" + encode(propertiesXml);
		// The photo id answered by the server is only logged; the method returns nothing.
		String photoId = readText(post(query, image.toByteArray(), "application/octet-stream"));
		logger.info("photoId = " + photoId);
	}

	public String downloadPhotoProject(Context context, long id) throws IOException {
		// No request method is set, so HttpURLConnection uses GET; no session is sent with this
		// request.
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/photoProjects/" + id).openConnection();
		return readText(connection);
	}

	public void checkBilling(Context context, String signedData, String signature) throws IOException {
		// The signed data and signature go to the server with the session; the JSON answer is
		// inserted unparsed as the json column through the BillingContract content URI.
		String answer = readText(post("/billing/check", "session=" + encode(session) + "&signedData="
				+ encode(signedData) + "&signature=" + encode(signature), "application/x-www-form-urlencoded"));
		ContentValues values = new ContentValues();
		values.put("json", answer);
		context.getContentResolver().insert(BillingContract.billingUri, values);
	}

	public void reset() {
		session = null;
	}

	/**
	 * UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c"; null is sent as an empty value.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private HttpURLConnection post(String path, String body, String type) throws IOException {
		// Text bodies become UTF-8 bytes before the byte overload sends them.
		return post(path, body.getBytes("UTF-8"), type);
	}

	/**
	 * Sends the request and returns the connection with its answer unread; the caller must read it
	 * or disconnect it.
	 */
	private HttpURLConnection post(String path, byte[] body, String type) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		// Fixes the length to body.length, so exactly that many bytes must be written; the body is
		// streamed without HttpURLConnection buffering it again.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		return connection;
	}

	/**
	 * Disconnects in every case, including the error path, so each connection serves exactly one
	 * call.
	 */
	private static String readText(HttpURLConnection connection) throws IOException {
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("MMS web error " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					text.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// Bytes are collected first and decoded once, so a multibyte UTF-8 character split
			// across two reads still decodes correctly.
			return text.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
