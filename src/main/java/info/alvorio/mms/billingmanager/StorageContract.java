/*
 * Content URIs of the storage provider for products, files and archives; MMSBillingService deletes
 * a product's rows through productUri.
 */
package info.alvorio.mms.billingmanager;

import android.net.Uri;
import android.provider.BaseColumns;

public class StorageContract implements BaseColumns {

    public static final Uri productUri = Uri.parse("content://info.alvorio.mms.storage/product");
    public static final Uri fileUri = Uri.parse("content://info.alvorio.mms.storage/file");
    public static final Uri archiveUri = Uri.parse("content://info.alvorio.mms.storage/archive");
}
