/*
 * Makes sure one entry of a product's encrypted archive has been extracted to a given file, on
 * behalf of the storage content provider. It reads the product's extractKey from the billing
 * provider and opens the archive that ProductManager finds. It asks the provider to save the entry
 * only when the target file is absent or its size differs. Every failure surfaces as
 * FileNotFoundException carrying the requested uri, and the cursor and archive are closed in all
 * cases.
 */
package info.alvorio.mms.billingmanager;

import android.database.Cursor;
import android.net.Uri;

import info.alvorio.mms.assetmanager.ProductManager;
import info.alvorio.mms.crypt.CryptArchive;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

class ProductFileTask implements Callable<Void> {

    final MMSStorageContentProvider provider;
    final String productId;
    final Uri uri;
    final String path;
    final File file;

    ProductFileTask(MMSStorageContentProvider provider,
            String productId, Uri uri,
            String path, File file) {
        this.provider = provider;
        this.productId = productId;
        this.uri = uri;
        this.path = path;
        this.file = file;
    }

    public @Override
    Void call() throws FileNotFoundException {
        CryptArchive zf = null;
        Cursor cur = null;
        try {
            cur = provider.getContext().getContentResolver().query(BillingContract.billingUri,
                    new String[]{"extractKey"}, "productId = ?", new String[]{productId}, null);

            // Stays null when the product has no billing row, and the archive is then opened with
            // a null key.
            String extractKey = null;
            if (cur.moveToFirst()) {
                extractKey = cur.getString(0);
            }
            provider.logger.info("insert " + productId + " serialNo");
            File destinationFile = ProductManager.findProductFile(productId);
            // Ids starting with "mms" use UTF-8 entry names; all others are opened with MS932.
            String encoding = !productId.startsWith("mms") ? "MS932" : "UTF-8";
            try {
                zf = new CryptArchive(destinationFile, encoding, extractKey);
            } catch (IOException e) {
                throw new FileNotFoundException(uri.toString());
            }

            // A path not in the archive gives null here, and the size check then throws, which
            // ends as FileNotFoundException. For example, an entry of 5000000 bytes against a
            // 4800000-byte file is extracted again.
            ZipArchiveEntry entry = zf.getEntry(path);
            // extract again when the file is missing or its size differs from the archive entry
            if (!file.exists() || entry.getSize() != file.length()) {
                provider.saveMusic(zf, productId, path);
            }
            return null;
        } catch (Exception e) {
            // This also catches the FileNotFoundException thrown when the archive fails to open,
            // so that case is logged before it is rethrown.
            provider.logger.log(Level.SEVERE, "Can't open the file", e);
            throw new FileNotFoundException(uri.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException ex) {
                    Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
