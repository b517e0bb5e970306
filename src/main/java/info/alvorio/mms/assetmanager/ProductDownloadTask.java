/*
 * Downloads one store product in the background and installs it into the application's product
 * directory while a progress dialog counts the received bytes. onPreExecute shows the dialog.
 * doInBackground then does one of two things: it fetches a photo project through the server
 * client, or it asks the store for a file name and URL, streams that file into a temporary file
 * and renames it into place. onPostExecute either finishes the activity with a result or turns
 * downloadError into an error dialog or the store page. The succeeded, downloadError and
 * contentSize fields pass state from the worker thread to the UI callbacks. The activity's fileId
 * is the input, and its pendingId carries the photo project result.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.billingmanager.BillingContract;
import info.alvorio.mms.billingmanager.StorageContract;
import app.server.LoginException;
import app.server.ServerClient;

/** ストアから商品をダウンロードして保存するタスク
*/
    class ProductDownloadTask extends AsyncTask<Void, Integer, Void> {
      /**
       * Supplies fileId and receives pendingId, the result code and the finish call.
       */
      final MMSStoreDownloadActivity activity;
      /**
       * Created in onPreExecute. showResult and updateProgress use it unchecked, so the task must
       * be started through execute.
       */
      ProgressDialog progressDialog;
      /**
       * Written on the worker thread and read in showResult. When it is false, downloadError
       * chooses the failure screen.
       */
      boolean succeeded = false;
      DownloadError2 downloadError;
      /**
       * Declared length of the response, narrowed to int. It stays 0 until the file response
       * arrives and becomes -1 when the server sends no length.
       */
      int contentSize = 0;
      public ProductDownloadTask(MMSStoreDownloadActivity inActivity) {
        activity = inActivity;
      }
      
      /**
       * Finds the download key for productId in the billing provider and then asks the store for
       * the file name and URL. A server sync is tried first. Returns null with PRODUCTNOTPURCHASED
       * when no billing row exists and the id does not start with mms2; mms2 ids continue with an
       * empty key.
       */
      private DownloadInfo fetchDownloadInfo(String productId) throws IOException, JSONException {
          if (productId == null) {
              succeeded = false;
              return null;
          }
          DownloadUtils.removeDownloads(activity, productId);
          MMSStoreDownloadActivity.log.info("productId = " + productId);
          // A failed sync is logged and sent to analytics but does not stop the download. The
          // query below then sees whatever billing rows are already stored.
          try {
            syncServer();
          } catch (Exception e) {
            MMSStoreDownloadActivity.log.log(Level.WARNING, "syncServer error", e);
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendException("syncServer", e, false);
          }
          Cursor c = null;
          try {
            ContentResolver cr = activity.getContentResolver();
            Uri uri = BillingContract.billingUri;
            c = cr.query(uri, new String[]{"productId", 
                "downloadKey"}, "productId = ?", new String[]{productId}, null);
            final String downloadKey;
            if (!c.moveToFirst()) {
              MMSStoreDownloadActivity.log.info("product not found.");
              downloadKey = "";
              if (!productId.startsWith("mms2")) {
                this.downloadError = DownloadError2.PRODUCTNOTPURCHASED;
                return null;
              }
            } else {
              // Index 1 is downloadKey, the second column in the projection.
              downloadKey = c.getString(1);
            }
            DownloadInfo downloadInfo = requestDownloadInfo(productId, downloadKey, net.robotmedia.billing.utils.Installation.id(activity));
            downloadInfo.downloadUrl.replace("https", "http");
            return downloadInfo;
          } finally {
            if (c != null) {
              c.close();
            }
          }
      }
      
      
      /**
       * Does nothing when the stored account email is "". Otherwise it updates the session, logs
       * in and checks billing, in that order, and resets the client even if one of those steps
       * throws.
       */
      private void syncServer() throws com.google.android.gms.auth.GoogleAuthException, LoginException, IOException {
        String email = PreferencesActivity.getAccountEmail(activity);
        if (!"".equals(email)) {
          ServerClient client = null;
          try {
            client = new ServerClient();
            client.updateSession(activity, email);            
            client.login(activity);
            client.checkBilling(activity, "", "");
          } finally {
            if (client != null) {
              client.reset();
            }
          }
        }
      }
      
      /**
       * Posts productId, downloadKey and the installation id as a form to /store/download and
       * reads fileName and downloadUrl from the JSON reply. A status other than 200 throws
       * RuntimeException, and a missing key throws JSONException. doInBackground turns both into
       * IOERROR.
       */
      DownloadInfo requestDownloadInfo(String productId, String downloadKey, String deviceId) throws IOException, JSONException {
          DefaultHttpClient httpclient = new DefaultHttpClient();
          HttpPost http = new HttpPost(MMSApplication.storeUrl + "/store/download");
          List<NameValuePair> nvps = new ArrayList<NameValuePair>();
          nvps.add(new BasicNameValuePair("productId", productId));
          nvps.add(new BasicNameValuePair("downloadKey", downloadKey));
          nvps.add(new BasicNameValuePair("id", net.robotmedia.billing.utils.Installation.id(activity)));
          http.setEntity(new UrlEncodedFormEntity(nvps));
          HttpResponse response = httpclient.execute(http);
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String result = EntityUtils.toString(response.getEntity());
            JSONObject json = new JSONObject(result);
            String fileName = json.getString("fileName");
            String downloadUrl = json.getString("downloadUrl");
            return new DownloadInfo(fileName, downloadUrl);
          } else {
            throw new RuntimeException("connection error");
          }
      }
      
      @Override
      protected Void doInBackground(Void... unused) {
        MMSApplication app = (MMSApplication) activity.getApplication();
        File productDir = app.getProductDir();
        DefaultHttpClient httpclient = new DefaultHttpClient();
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
          // Ids starting with photoProject bypass the store. The text after the 12-character
          // prefix is parsed as a number, so photoProject42 gives 42. The server client's result
          // becomes pendingId for the success intent. A non-numeric tail throws and ends as
          // IOERROR.
          if (activity.fileId.startsWith("photoProject")) {
            MMSStoreDownloadActivity.log.info("photoProject " + activity.fileId);
            ServerClient serverClient = new ServerClient();
            activity.pendingId = serverClient.downloadPhotoProject(activity, Long.parseLong(activity.fileId.substring(12)));
            succeeded = true;
            // A single progress step of 100 is published, because no byte stream is counted on
            // this path.
            publishProgress(100);
            return null;
          }
          DownloadInfo downloadInfo = fetchDownloadInfo(activity.fileId);
          // Null means either no product id or not purchased; in the second case fetchDownloadInfo
          // already set the error.
          if (downloadInfo == null) {
            return null;
          }
          HttpGet http = new HttpGet(downloadInfo.downloadUrl);
          HttpResponse response = httpclient.execute(http);
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity res = response.getEntity();
            bis = new BufferedInputStream(res.getContent());
            int readed = 0;
            long length = res.getContentLength();
            // Checks the declared length against free space before anything is written.
            if (length > AssetUtils.getFreeSpace()) {
              this.downloadError = DownloadError2.DISK_FULL;
              return null;
            }
            contentSize = (int) length;
            File outFile = new File(productDir, downloadInfo.fileName);
            // The file name comes from the server, so it is rejected unless its canonical path
            // stays under the product directory; a name such as ../x cannot write outside it.
            if (!isInsideDir(productDir, outFile)) {
              this.downloadError = DownloadError2.IOERROR;
              return null;
            }
            // Bytes go to a fixed temporary file first, with any leftover from an earlier run
            // deleted. A cancelled or short download therefore never replaces the installed
            // product.
            File tmpfile = new File(productDir, "tmpfile.tmp");
            FileUtils.deleteFile(tmpfile);

            bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
            byte[] buf = new byte[1024];
            long total = 0;
            // Each pass copies up to 1024 bytes and publishes that count, which the dialog adds to
            // its bar. Cancellation is checked before every read, so readed ends at -1 only when
            // the stream was fully read.
            while (!isCancelled() && (readed = bis.read(buf)) >= 0) {
              bos.write(buf, 0, readed);
              total += readed;
              publishProgress(readed);
            }
            // Closing here flushes the buffer, so tmpfile.length() below counts every written
            // byte.
            bos.close();
            bis.close();
            if (readed >= 0) {
              // cancelled before the end of the stream
              FileUtils.deleteFile(tmpfile);
              return null;
            }
            // -1: the server sent no length, so the whole stream is the file
            if (length < 0 || tmpfile.length() == length) {
              // Only a complete file reaches here: a declared length of 2048 with 2048 bytes
              // written installs, while 2000 bytes is deleted as IOERROR. The old product record
              // and files are removed first, then the temp file takes the target name and a
              // storage row is inserted.
              ProductManager.removeProduct(activity, activity.fileId);
              ProductManager.deleteProductFiles(activity.fileId);
              tmpfile.renameTo(outFile);
              ContentValues values = new ContentValues();
              values.put("productId", activity.fileId);
              values.put("serialNo", 1);
              values.put("productName", 1);
              activity.getContentResolver().insert(StorageContract.productUri, values);
              succeeded = true;
              activity.writeMoment(activity.fileId);
            } else {
              FileUtils.deleteFile(tmpfile);
              this.downloadError = DownloadError2.IOERROR;
            }
          } else {
            // A non-200 reply for the file itself counts as an I/O failure.
            this.downloadError = DownloadError2.IOERROR;
          }
        } catch (Exception e) {
          Logger.getLogger(MMSStoreDownloadActivity.class.getName()).log(Level.SEVERE, null, e);
          // Exceptions from the store request, JSON parsing, the photo project call or file I/O
          // all end here as IOERROR.
          this.downloadError = DownloadError2.IOERROR;
        } finally {
          // Closes whichever streams were opened, including on the early returns for disk space, a
          // bad path or cancellation.
          if (bis != null) {
            try {
              bis.close();
            } catch (IOException ex) {
              Logger.getLogger(MMSStoreDownloadActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
          }
          if (bos != null) {
            try {
              bos.close();
            } catch (IOException ex) {
              Logger.getLogger(MMSStoreDownloadActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
          }
        }
        return null;
      }
      
      /**
       * Compares canonical paths, which resolve .. and symbolic links. The directory gets a
       * trailing separator so that a sibling such as /data/products2 is not treated as inside
       * /data/products.
       */
      private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
      }
      
      /**
       * Runs on the UI thread after doInBackground and dismisses the progress dialog first. On
       * success it returns RESULT_OK, adding pendingId as the config extra when it is set.
       */
      protected void showResult(Void result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        Intent intent;
        if (this.succeeded) {
          intent = new Intent();
          if (activity.pendingId != null) {
            intent.putExtra("config", activity.pendingId);
          }
          activity.setResult(Activity.RESULT_OK, intent);
          activity.finish();
        } else {
          // Disk-full and I/O failures show an error dialog whose OK closes the activity as
          // cancelled. A product that is not purchased opens its store page instead.
          switch (this.downloadError) {
            case DISK_FULL:
              ErrorDialogFragment3 dialog = ErrorDialogFragment3.newInstance(activity.getString(R.string.sdcard_full_error));
              dialog.show(activity.getSupportFragmentManager(), "errorDialog");
              break;
            case IOERROR:
              dialog = ErrorDialogFragment3.newInstance(activity.getString(R.string.download_failed));
              dialog.show(activity.getSupportFragmentManager(), "errorDialog");              
              break;
            case PRODUCTNOTPURCHASED:
              intent = new Intent();
              intent.setClass(activity, AssetStoreActivity.class);
              intent.putExtra("productId", activity.fileId);
              activity.startActivity(intent);
              activity.finish();
              break;
          }
        }
      }

      /**
       * The maximum is set again on every update, because the size is known only after the
       * response arrives and the dialog was shown with 0. Each value is a byte count added to the
       * bar.
       */
      protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        progressDialog.setMax(contentSize);
        progressDialog.incrementProgressBy(progress[0]);
      }

      @Override
      protected void onCancelled() {
        super.onCancelled();
        activity.finish();
      }

      @Override
      protected void onPostExecute(Void result) {
        showResult(result);
      }

      @Override
      protected void onPreExecute() {
        // The dialog is shown before the worker starts. It cannot be closed with Back, so its
        // Cancel button, which cancels this task, is the only way out.
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new CancelDownloadListener2(this));
        progressDialog.show();
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
      }
    
    }
