/*
 * Runs product downloads on an IntentService worker thread, dispatched by the "cmd" extra. A
 * product download asks the store server for a file name and URL, using the downloadKey stored in
 * the billing provider. It checks that the resulting path stays inside the product folder and
 * hands the transfer to the system DownloadManager as a .tmp file under the public
 * info.alvorio.mms directory. Every error ends in onHandleIntent, where it is logged.
 */
package info.alvorio.mms.billingmanager;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import info.alvorio.mms.assetmanager.DownloadUtils;
import info.alvorio.mms.assetmanager.MMSApplication;
import info.alvorio.mms.assetmanager.ProductManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品ダウンロード通信をカプセル化します。
 * 
 * @see IntentService
 */
public class ProductDownloadService extends IntentService {

    private static final Logger logger = Logger.getLogger(ProductDownloadService.class.getName());
    /**
     * Created in onCreate, which IntentService runs on the main thread, so runnables posted here
     * run on that thread.
     */
    Handler handler;
    /**
     * Reassigned from the application at the start of every onHandleIntent; deleteProductFiles and
     * handleDownloadProduct read it.
     */
    File productDir;

    public ProductDownloadService() {
        super("ProductDownloadService");
    }

    /**
     * Only logs; an icon command downloads nothing.
     */
    private void handleDownloadIcon(Intent intent) {
        logger.warning("downloadIcon");
    }

    /**
     * Deletes every file whose name starts with productId and a dot. listFiles gives null for a
     * missing directory, and that case is skipped. Errors are logged, not thrown.
     */
    private void deleteProductFiles(String productId) {
        try {
            File[] listFiles = productDir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.getName().startsWith(productId + ".")) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "delete failed.", e);
        }
    }

    private void handleDownloadProduct(Intent intent) throws InterruptedException, IOException, JSONException {

        // A command for an id that DownloadUtils reports as downloaded, or that ProductManager
        // reports as installed, only logs.
        String productId = intent.getExtras().getString("productId");
        if (DownloadUtils.isProductDownloaded(this, productId)) {
            logger.info("download already started " + productId);
        } else if (ProductManager.isProductInstalled(this, productId)) {
            logger.info("Product exists. " + productId);
        } else {
            logger.info("start download " + productId);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            String downloadKey;
            String productName;
            DownloadInfo downloadInfo;
            if (productId != null) {
                // Files left over under the productId prefix are cleared before the directory is
                // ensured and a new transfer begins.
                deleteProductFiles(productId);

                productDir.mkdirs();
                logger.info("productId = " + productId);
                Cursor productCur = getContentResolver().query(
                        BillingContract.billingUri,
                        new String[]{"productId", "downloadKey", "name"},
                        "productId = ?",
                        new String[]{productId}, null);

                // With no billing row, the server is asked with an empty downloadKey and the
                // download title falls back to the product id.
                if (!productCur.moveToFirst()) {
                    logger.info("product not found.");
                    downloadKey = "";
                    productName = productId;
                } else {
                    downloadKey = productCur.getString(1);
                    productName = productCur.getString(2);
                }
                // Closed before the network call, so the cursor is not held open while the server
                // replies.
                productCur.close();

                downloadInfo = requestDownloadInfo(productId, downloadKey, net.robotmedia.billing.utils.Installation.id(this));
                String url = downloadInfo.downloadUrl;
                logger.info("url = " + url);

                // fileName comes from the server, so the full target path is validated before use.
                // For example, "../x" resolves outside product/ and throws IOException.
                checkDestination("product/" + downloadInfo.fileName + ".tmp");
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                        "info.alvorio.mms"), "product/" + downloadInfo.fileName + ".tmp")));
                req.setTitle(productName);
                req.setMimeType("application/x-mms-product");
                // Posted so that the toast is shown from the main thread.
                handler.post(new DownloadStartedToast(this));
                downloadManager.enqueue(req);
                // Holds this worker for three seconds before the next queued intent is handled.
                Thread.sleep(3000);
            }
        }
    }

    /**
     * Accepts a sub-path only if its canonical form lies under <public
     * dir>/info.alvorio.mms/product/. The trailing separator makes "product2/a" fail the
     * prefix test, because "…/product2/a" does not start with "…/product/".
     */
    private void checkDestination(String subPath) throws IOException {
        File base = new File(Environment.getExternalStoragePublicDirectory("info.alvorio.mms"), "product");
        String basePath = base.getCanonicalPath() + File.separator;
        String targetPath = new File(Environment.getExternalStoragePublicDirectory("info.alvorio.mms"), subPath).getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("invalid file name " + subPath);
        }
    }

    /**
     * Posts productId, downloadKey and the installation id as a form to /store/download. A status
     * other than 200 throws RuntimeException, and a reply without fileName or downloadUrl throws
     * JSONException.
     */
    DownloadInfo requestDownloadInfo(String productId, String downloadKey, String id) throws IOException, JSONException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(MMSApplication.storeUrl + "/store/download");
        List<NameValuePair> namePairs = new ArrayList();

        namePairs.add(new BasicNameValuePair("productId", productId));
        namePairs.add(new BasicNameValuePair("downloadKey", downloadKey));
        namePairs.add(new BasicNameValuePair("id", net.robotmedia.billing.utils.Installation.id(this)));

        httpPost.setEntity(new UrlEncodedFormEntity(namePairs));
        HttpResponse response = httpClient.execute(httpPost);

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new RuntimeException("connection error");
        }
        String responseText = EntityUtils.toString(response.getEntity());
        JSONObject json = new JSONObject(responseText);

        String fileName = json.getString("fileName");
        String downloadUrl = json.getString("downloadUrl");
        return new DownloadInfo(fileName, downloadUrl);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        productDir = ((MMSApplication) getApplication()).getProductDir();
        try {
            if (intent != null) {
                // A missing extras bundle or missing cmd fails with NullPointerException, which is
                // caught below and logged; unknown commands are ignored.
                String cmd = intent.getExtras().getString("cmd");
                if (cmd.equals("downloadProduct")) {
                    handleDownloadProduct(intent);
                } else if (cmd.equals("downloadIcon")) {
                    handleDownloadIcon(intent);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "network error", e);
        }
    }
}
