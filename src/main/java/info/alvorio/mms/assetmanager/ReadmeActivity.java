/*
 * Shows a product's readme texts: a spinner lists "description" first, then each .txt entry in the
 * product's encrypted archive, and the web view starts on the description. onCreate reads the
 * description from the storage provider and the extract key from the billing provider. It opens
 * the archive with that key and a chosen encoding, then hands the adapter to
 * ReadmeSpinnerListener. onDestroy closes the archive.
 */
package info.alvorio.mms.assetmanager;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.billingmanager.StorageContract;
import info.alvorio.mms.crypt.CryptArchive;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ReadmeActivity extends SherlockActivity {
	private static final Logger logger = Logger.getLogger(ReadmeActivity.class.getName());
	WebView webView;
	private Spinner spinner;
	private String productId;

	private String getDescription() {
		Cursor cursor = null;
		String ret;
		try {
			// Looks up the product's row by productId and strips its HTML to plain text; returns
			// "" when no row matches.
			cursor = getContentResolver().query(StorageContract.productUri, new String[]{"description"}, 
					"productId = ?", new String[]{productId}, null);
		
			if (cursor.moveToFirst()) {
				ret = cursor.getString(0);
				ret = Html.fromHtml(ret).toString();
			} else {
				ret = "";
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return ret;
	}
	String description;
	CryptArchive archive;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock);
        setContentView(R.layout.readme);

		webView = (WebView) findViewById(R.id.webView);
		spinner = (Spinner) findViewById(R.id.spinner);
		
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		spinner.setAdapter(adapter);
		
		productId = getIntent().getStringExtra("productId");
		
		description = getDescription();
		adapter.add("description");
		
		File pmdFile = ProductManager.findProductFile(productId);
		
		String extractKey = getExtractKey();
		
		String encoding;
		// The archive is opened with UTF-8 for ids starting with "mms" and with MS932 for every
		// other id.
		if (productId.startsWith("mms")) {
			encoding = "UTF-8";
		} else {
			encoding = "MS932";
		}
		
		try {
			archive = new CryptArchive(pmdFile, encoding, extractKey);
		} catch (IOException e) {
			logger.log(Level.WARNING, "", e);
			// An unreadable archive ends the screen before the spinner gets its listener.
			finish();
			return;
		}
		
		Enumeration<ZipArchiveEntry> e = archive.getEntries();
		while (e.hasMoreElements()) {
			ZipArchiveEntry entry = e.nextElement();
			String name = entry.getName().toLowerCase();
			// Directories and non-.txt entries are skipped; the match ignores case, but the name
			// is added with its original case.
			if (!name.endsWith(".txt") || entry.isDirectory()) continue;
			adapter.add(entry.getName());
		}
		

        spinner.setOnItemSelectedListener(new ReadmeSpinnerListener(this, adapter));
        webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
    }


	private String getExtractKey() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(Uri.parse("content://info.alvorio.mms.billing/billing"), 
					new String[]{"extractKey"}, "productId = ?", new String[]{productId}, null);
			String key = null;
			// Stays null when the billing provider has no row for this product, and is passed to
			// CryptArchive as is.
			if (cursor.moveToFirst()) {
				key = cursor.getString(0);
			}
			return key;
		} finally {
			if (cursor != null) cursor.close();
		}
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closeQuietly ignores close errors and does nothing when archive is still null because
        // opening it failed.
        ZipFile.closeQuietly(archive);
    }
}
