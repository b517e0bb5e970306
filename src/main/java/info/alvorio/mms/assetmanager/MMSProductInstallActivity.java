/*
 * Installs a product archive handed in through the intent's data URI. The archive must end in
 * ".1.zip"; it is copied into the product directory on external storage under an ".mmsprd" name
 * and then registered by inserting a row into the StorageContract product provider. Success shows
 * a dialog naming the product id and returns. A missing URI, an I/O error or a null insert result
 * all fall through the single-pass do/while to a generic failure dialog, while a wrong suffix just
 * finishes the activity silently. Analytics tracking brackets the visible lifetime in onStart and
 * onStop.
 */
package info.alvorio.mms.assetmanager;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.billingmanager.StorageContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMSProductInstallActivity extends SherlockFragmentActivity {
    private static final Logger logger = Logger.getLogger(MMSProductInstallActivity.class.getName());
    /**
     * Destination for installed product files, resolved once per instance and never created here,
     * so the copy fails with an IOException (FileNotFoundException) if the directory is missing.
     */
    File productDir = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product");
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the storage check fails, return before any layout is set; no dialog is shown from
        // here.
        if (!StorageChecker.checkExternalStorage(this, true)) {
            return;
        }
        
        setTheme(R.style.Theme_Sherlock_Light);
        setContentView(R.layout.zip_installer);

        String productId = null;
        File zipFile,prdFile;
        
        // Single-pass loop: a break skips ahead to the failure dialog at the end, a return skips
        // that dialog.
        do
        {
        	Intent intent = getIntent();

        	if ( intent.getData() == null )
        		break;

        	logger.info("action = " + intent.getAction() + " intent = " + intent.getData() + " mime = " + intent.getType());
        	
        	Uri _uri = intent.getData();
        	
        	// Only names ending in ".1.zip" are accepted; anything else finishes without a failure
        	// dialog.
        	if ( !_uri.getPath().endsWith(".1.zip" )) {
        		finish();
        		return;
        	}

        	zipFile = new File(_uri.getPath());
	       	// The product id is the file name up to its first dot, e.g. "abc.1.zip" gives "abc";
	       	// the suffix check guarantees a dot exists.
	       	File outputFile = new File(zipFile.getName().substring(0,zipFile.getName().indexOf('.')));
        	productId = outputFile.getName();

        	logger.info("productId = " + productId);
        	
        	// Every "zip" in the name is replaced, so "abc.1.zip" becomes "abc.1.mmsprd" inside
        	// productDir.
        	prdFile = new File(productDir,zipFile.getName().replace("zip","mmsprd"));

        	
        	FileInputStream in = null;
        	FileChannel src = null;
        	FileOutputStream out = null;
        	FileChannel dst = null;

        	try {
        		in = new FileInputStream(zipFile);
        		src = in.getChannel();
        		out = new FileOutputStream(prdFile);
        		dst = out.getChannel();
        		src.transferTo(0, src.size(), dst);
        		// Each handle is closed and nulled as soon as the copy completes, so the finally
        		// block only closes what an exception left open.
        		src.close();
        		src = null;
        		in.close();
        		in = null;
        		dst.close();
        		dst = null;
        		out.close();
        		out = null;

        		//insert into provider here
        		do {
        			ContentValues values = new ContentValues();

        			values.put("productId",productId);
        			values.put("serialNo", 1);
        			values.put("productName",1);

        			// A null URI from the insert breaks out of the inner loop and, after the
        			// finally block, reaches the failure dialog.
        			Uri pUri = this.getContentResolver().insert(
        					StorageContract.productUri, values);

        			if (pUri == null)
        				break;

        			MessageDialogFragment.newInstance(productId,"Install " + productId + " succeeded.").show(getSupportFragmentManager(), "messagedlg");
        			// Returning still runs the finally block, which finds every handle null, and
        			// skips the failure dialog.
        			return;
        		} while ( false );
        	} catch (IOException ex ) {
        		// After logging, control leaves both loops and reaches the failure dialog.
        		Logger.getLogger(MMSProductInstallActivity.class.getName()).log(Level.SEVERE, null, ex);
        	} finally {
        		if ( src != null )
					try {
						src.close();
					} catch (IOException ex1) {
						Logger.getLogger(MMSProductInstallActivity.class.getName()).log(Level.SEVERE, null, ex1);
					}
        		if ( in != null )
					try {
						in.close();
					} catch (IOException ex1) {
						Logger.getLogger(MMSProductInstallActivity.class.getName()).log(Level.SEVERE, null, ex1);
					}
        		if ( dst != null )
					try {
						dst.close();
					} catch (IOException ex1) {
						Logger.getLogger(MMSProductInstallActivity.class.getName()).log(Level.SEVERE, null, ex1);
					}
        		if ( out != null )
					try {
						out.close();
					} catch (IOException ex1) {
						Logger.getLogger(MMSProductInstallActivity.class.getName()).log(Level.SEVERE, null, ex1);
					}       		
        	}
        } while ( false );
        
        // Reached by every path that neither returned nor finished above.
        MessageDialogFragment.newInstance("","Install  failed.").show(getSupportFragmentManager(), "messagedlg");
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
