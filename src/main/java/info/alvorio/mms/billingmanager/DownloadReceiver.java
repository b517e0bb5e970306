/*
 * Handles DownloadManager broadcasts for product downloads. On completion it asks DownloadManager
 * for the file's local path and accepts it only under the external product directory. It then
 * renames the ".tmp" file to its final name and registers the product with the storage provider,
 * using a productId and serialNo parsed from the file name. A notification click removes the
 * download, and any exception is logged.
 */
package info.alvorio.mms.billingmanager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import info.alvorio.mms.assetmanager.R;

import java.io.File;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(DownloadManager.class.getName());
    String getDownloadedPath(DownloadManager dm, long id) {
	DownloadManager.Query query = new DownloadManager.Query();
	query.setFilterById(id);	
	Cursor c = null;
	try{
	    c = dm.query(query);
	    if (c.moveToFirst()) {
		int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
		if (columnIndex >= 0){
		    String uri = c.getString(columnIndex);
		    File productDir = new File(Environment.getExternalStorageDirectory(),
					       "info.alvorio.mms/product");
		    if (uri == null || !uri.startsWith("file://" + productDir.getAbsolutePath())){
			return null;
		    } else {
			return uri.replace("file://", "");
		    }
		}
	    }
	} finally{
	    if (c != null){
		c.close();
	    }
	}
	return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	try{
	    if (intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
	    }
	    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	    // -1 marks a broadcast without a download id, which is then ignored.
	    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
	    
	    if (id != -1) {
		String fileName = getDownloadedPath(dm,id);
		if (fileName != null){
		    if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")) {
			logger.fine("fileName = " + fileName);
			File productDir = new File(Environment.getExternalStorageDirectory(),
			"info.alvorio.mms/product");
			if (fileName.startsWith(productDir.getAbsolutePath())){
			    String productFileName = Uri.parse(fileName).getLastPathSegment();
			    logger.info("productId = " + productFileName);
			    File src = new File(fileName);
			    // String.replace removes every ".tmp" occurrence in the path, not only the suffix.
			    File dist = new File(fileName.replace(".tmp",""));
			    logger.info("src = " + src.getAbsolutePath() + " dist = " + dist.getAbsolutePath());
			    // An already present final file wins, and the temporary download is discarded.
			    if (dist.exists()){
				src.delete();
			    } else{
				// A missing or empty download is discarded without registering anything.
				if (!src.exists() || src.length() == 0){
				    src.delete();
				} else {
				    src.renameTo(dist);
				    src.delete();
				    // Example: a file named p1.3.tmp gives productId "p1" and serialNo 3. A
				    // non-numeric second token throws NumberFormatException, which the outer catch
				    // logs after the rename has happened.
				    StringTokenizer tokens = new StringTokenizer(productFileName,".");
				    String productId = tokens.nextToken();
				    int serialNo = Integer.parseInt(tokens.nextToken());
				    logger.info("productId = " + productId + " serialNo = " + serialNo);
				    ContentValues v  = new ContentValues();
				    v.put("productId",productId);
				    v.put("serialNo",serialNo);				    
				    context.getContentResolver().insert( StorageContract.productUri , v);
				    Toast.makeText(context,R.string.download_complete_message, Toast.LENGTH_LONG).show();
				}
			    }
			}
		    } else if (intent.getAction().equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
			// DownloadManager.remove cancels the download and deletes its file.
			dm.remove(id);
		    	Toast.makeText(context,R.string.download_canceled_message, Toast.LENGTH_LONG).show();
		    }
		}
	    }
	}catch (Exception e){
	    logger.log(Level.SEVERE, "error ", e);
	}
    }
}
