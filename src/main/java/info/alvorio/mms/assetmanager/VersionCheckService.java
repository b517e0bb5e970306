/*
 * Runs the store version check on IntentService's worker thread: one GET, the JSON reply split
 * into the product list and the versions array, both saved, and a completion broadcast that goes
 * out whatever happened. read drains the response body into one UTF-8 string for the JSON parser.
 */
package info.alvorio.mms.assetmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the featured product catalogue and the required app versions from the store server
 * (GET storeUrl/store/version answers {"products": [{productId, serialNo, time}], "versions":
 * [{packageName, serialNo}]}), stores them under "products" and versionPref "json", and then
 * broadcasts VERSIONCHECK_COMPLETE. The broadcast is sent on failure too, so the screen shows what
 * was stored before.
 */
public class VersionCheckService extends IntentService {
    static final Logger logger = Logger.getLogger(VersionCheckService.class.getName());

    public VersionCheckService() {
        super("VersionCheckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MMSApplication.storeUrl
                    + "/store/version").openConnection();
            // The inner try only guarantees disconnect; any exception still falls through to the
            // outer catches and then on to the broadcast.
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject json = new JSONObject(read(connection.getInputStream()));
                    // Products are stored before the versions are read, so a reply without a
                    // "versions" array still updates the products and then ends in the
                    // JSONException branch.
                    PreferencesActivity.setProducts(this, json.getJSONArray("products").toString());
                    // MODE_MULTI_PROCESS so that a reader in another process sees the new value on
                    // its next getSharedPreferences.
                    SharedPreferences.Editor editor = getSharedPreferences("versionPref", MODE_MULTI_PROCESS).edit();
                    editor.putString("json", json.getJSONArray("versions").toString());
                    // commit writes synchronously, so the value is on disk before the broadcast
                    // below wakes the receiver.
                    editor.commit();
                } else {
                    logger.warning("version check answered " + connection.getResponseCode());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "version check failed", e);
        } catch (JSONException e) {
            logger.log(Level.WARNING, "version check failed", e);
        }
        sendBroadcast(new Intent("info.alvorio.mms.assetmanager.VERSIONCHECK_COMPLETE"));
    }

    /**
     * Copies 4096 bytes at a time until read reports no more, and closes the stream in every case,
     * even when a read throws.
     */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
