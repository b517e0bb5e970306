/*
 * Resolves content: asset names for the engine. Archive URIs are split into a product id and an
 * entry path, the package file is found through ProductManager, the extract key is looked up in
 * the billing provider, and the entry is opened from a CryptArchive whose stream closes the
 * archive along with itself. Other content URIs are probed, then opened through the activity's
 * content resolver.
 */
package info.alvorio.mms.assetmanager.common.loader;

import android.database.Cursor;
import android.net.Uri;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetLocator;
import com.jme3.asset.AssetManager;

import info.alvorio.mms.assetmanager.ProductManager;
import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.billingmanager.StorageContract;
import info.alvorio.mms.crypt.CryptArchive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.brisatro.mms.tinyar.JmeSystem;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Finds content URIs. An archive URI (content://info.alvorio.mms.storage/archive/productId/path)
 * is read from the installed product's package, decrypted with its extract key; any other content
 * URI through the content resolver.
 */
public class ContentUriLocator implements AssetLocator {

    public void setRootPath(String rootPath) {
    }

    public AssetInfo locate(AssetManager manager, AssetKey key) {
	final String name = key.getName();
	if (!name.startsWith("content:")) {
	    return null;
	}
	try {
	    if (name.startsWith(StorageContract.archiveUri.toString() + "/")) {
		String productId = AssetUtils.extractArchiveName(name);
		// Cuts productId.length() + 1 leading characters, the product id and one separator, from
		// the archive path; with product id mms1 and path mms1/model/a.pmd this leaves
		// model/a.pmd.
		String path = AssetUtils.extractArchivePath(name).substring(productId.length() + 1);
		File file = ProductManager.findProductFile(productId);
		if (file == null) {
		    return null;
		}
		// Stays null when the cursor is null or the billing provider has no row for the product.
		String extractKey = null;
		Cursor cur = JmeSystem.getActivity().getContentResolver().query(
			Uri.parse("content://info.alvorio.mms.billing/billing"), new String[] {"extractKey"},
			"productId = ?", new String[] {productId}, null);
		if (cur != null) {
		    if (cur.moveToFirst()) {
			extractKey = cur.getString(0);
		    }
		    cur.close();
		}
		// Opened as AssetListFragment opens a package: "mms" ones with UTF-8 names and their key.
		final ZipFile zip = productId.startsWith("mms") ? new CryptArchive(file, "UTF-8", extractKey)
			: new CryptArchive(file, "MS932", null);
		// A missing entry closes the archive at once, because no stream will ever own it.
		final ZipArchiveEntry entry = zip.getEntry(path);
		if (entry == null) {
		    zip.close();
		    return null;
		}
		return new AssetInfo(manager, key) {
		    public InputStream openStream() {
			try {
			    // The wrapper ties the archive's lifetime to the stream: closing the entry stream
			    // closes the archive too.
			    return new FilterInputStream(zip.getInputStream(entry)) {
				public void close() throws IOException {
				    super.close();
				    zip.close();
				}
			    };
			} catch (IOException e) {
			    throw new RuntimeException(e);
			}
		    }
		};
	    }
	    final Uri uri = Uri.parse(name);
	    // Opened and closed once as an existence probe; a failure lands in the IOException catch,
	    // and the locator answers null.
	    JmeSystem.getActivity().getContentResolver().openInputStream(uri).close();
	    return new AssetInfo(manager, key) {
		public InputStream openStream() {
		    try {
			return JmeSystem.getActivity().getContentResolver().openInputStream(uri);
		    } catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		    }
		}
	    };
	} catch (IOException e) {
	    return null;
	}
    }
}
