/*
 * Helpers that connect products to the system DownloadManager and to the product download service.
 * Two methods query downloads that are pending, running or paused, and match them to a product id
 * through the download's local file URI. One reports whether such a download exists; the other
 * removes every one it finds. The third starts ProductDownloadService with a download command.
 */
package info.alvorio.mms.assetmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import info.alvorio.mms.billingmanager.ProductDownloadService;

import java.io.File;

public class DownloadUtils {
    /**
     * Matching is by substring, so a URI containing both the package name and the id counts.
     * Product id a1 would also match a file for a12.
     */
    public static boolean isProductDownloaded(Context context, String productId) {
        Cursor cursor = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query q = new DownloadManager.Query();
            
            // The status flags are ORed so one query returns downloads in any of the three states;
            // finished and failed downloads are left out.
            q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            
            cursor = downloadManager.query(q);
            for (boolean available = cursor.moveToFirst(); available; available = cursor.moveToNext()) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if ((localUri != null) && localUri.contains("info.alvorio.mms") && localUri.contains(productId)) {
                        return true;
                    }
            } 
            return false;
        }
        finally {
            // The finally block closes the cursor on every exit, including the early return of
            // true.
            if (cursor != null) {
                cursor.close();
            }
        }   
    }
    
    public static void removeDownloads(Context context, String productId) {
        Cursor cursor = null;
        File productDir = MMSApplication.productDir;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query q = new DownloadManager.Query();
            
            q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            
            cursor = downloadManager.query(q);
            for (boolean available = cursor.moveToFirst(); available; available = cursor.moveToNext()) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if ((localUri != null) && localUri.startsWith("file://" + productDir.getAbsolutePath()) && localUri.contains(productId)) {
                        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        // DownloadManager.remove cancels the download and deletes any partly
                        // written file.
                        downloadManager.remove(id);
                    }
            } 
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * productId is sent as the "productId" extra with the command "downloadProduct".
     */
    public static void startDownloadService(Context context, String productId) {
        Intent intent = new Intent();
        intent.setClass(context, ProductDownloadService.class);
        intent.putExtra("cmd", "downloadProduct");
        intent.putExtra("productId", productId);
        // The service gets the command and id as extras; this call returns without waiting for the
        // download.
        context.startService(intent);
    }
    
}
