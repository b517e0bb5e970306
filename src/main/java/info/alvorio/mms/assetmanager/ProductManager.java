/*
 * Tracks installed products on the device. A product counts as installed when the storage provider
 * has a row for its id and a matching ".mmsprd" file exists on external storage. The file name
 * carries a serial number after the id, which hasNewerProduct compares with the serialNo in the
 * product list saved in preferences. removeProduct touches no files, while deleteProductFiles
 * removes them.
 */
package info.alvorio.mms.assetmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductManager  {
    private final static Logger LOG = Logger.getLogger(ProductManager.class.getName());

    /**
     * Returns the first listed file whose name starts with the product id and a dot and ends in
     * ".mmsprd".
     * Returns null when the directory can't be listed or nothing matches. Which file is first
     * follows listFiles() order, which is not defined.
     */
    public static File findProductFile(final String productId) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product").listFiles();
        if (files == null) {
            return null;
        }
        int index = 0;
        File productFile = null;
        while (index < files.length) {
            File file = files[index];
            if (file.getName().startsWith(productId + ".") &&
                    file.getName().endsWith(".mmsprd")) {
                productFile = file;
                break;
            }
            index++;
        }
        return productFile;
    }

    /**
     * Returns true only when a provider row with this id exists and findProductFile also finds a
     * file; the finally block closes the cursor on every return path.
     */
    public static boolean isProductInstalled(final Context context, final String productId) {
        Cursor cursor = null;
        try {
            cursor = context
                    .getContentResolver()
                    .query(info.alvorio.mms.billingmanager.StorageContract.productUri, new String[]{"productId"}, "productId = ?", new String[]{productId}, null);
            if (cursor.moveToFirst()) {
                if (findProductFile(productId) != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes the text between the id plus its dot and the last 7 characters (".mmsprd"): id "mms1"
     * and file "mms1.3.mmsprd" give substring(5, 6) = "3", so 3. No file, a name such as
     * "mms1.mmsprd" or non-numeric text all give 0.
     */
    public static int getSerialNo(final String productId) {
        File file = findProductFile(productId);
        int serialNo = 0;
        if (file != null) {
            try {
                String fileName = file.getName();
                serialNo = Integer.parseInt(fileName.substring(productId.length() + 1, fileName.length() - 7));
            } catch (Throwable t) {
                serialNo = 0;
            }
        }
        return serialNo;
    }

    /**
     * Uses the first saved entry whose productId matches and stops there; returns true only when
     * an installed serial exists and the entry's serialNo is larger, e.g. installed 3 and saved 4.
     * A null id, no match, or any JSON or parse error gives false.
     */
    public static boolean hasNewerProduct(final Context context, final String productId) {
        try {
            LOG.info("isNewProductAvailable " + productId);
            if (productId != null) {
                String saved = PreferencesActivity.getProducts(context);
                JSONArray jsonArray = new JSONArray(saved);
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (productId.equals(object.getString("productId"))) {
                        int currentSerialNo = getSerialNo(productId);
                        LOG.info("current serialno = " + currentSerialNo + " new serialno = " + object.getInt("serialNo"));
                        // A zero serial means no file or an unreadable name, so a product that
                        // isn't installed is never reported as having a newer one.
                        if (currentSerialNo != 0 &&
                                object.has("serialNo") &&
                                object.getInt("serialNo") > currentSerialNo) {
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "getProducts error", e);
            return false;
        }
    }

    /**
     * Parses the part after the first dot: "abc.12.zip" splits into "abc", "12" and "zip" and
     * gives 12. A key with no dot, non-numeric text or null gives 0 and logs a warning.
     */
    public static int getVersion(final String downloadKey) {
        int version;
        try {
            version = Integer.parseInt(downloadKey.split("\\.")[1]);
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "error", e);
            version = 0;
        }
        return version;
    }

    public static void removeProduct(Context context, String productId) {
        context.getContentResolver()
                .delete(info.alvorio.mms.billingmanager.StorageContract.productUri,
                        "productId = ?", new String[]{productId});
        // The notification cancelled is the one posted with the product id as its tag and 0 as its
        // id.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(productId, 0);
        if (productId.startsWith("mms")) {
            com.google.analytics.tracking.android.EasyTracker.getTracker()
                    .sendEvent("storage", "delete", productId, 0L);
        }
    }

    /**
     * Deletes every file whose name starts with the id and a dot, whatever its extension. Does
     * nothing when the directory can't be listed.
     */
    public static void deleteProductFiles(final String productId) {
        File[] files = MMSApplication.productDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(productId + ".")) {
                    FileUtils.deleteFile(file);
                }
            }
        }
    }


}
