/*
 * Defines the provider authority, the MIME type strings and the content URIs for the asset store.
 * Archive and zip-entry types each come in dir and item forms, and the URIs address the archives,
 * zipentries and contents collections under that authority.
 */
package info.alvorio.mms.assetmanager;

import android.net.Uri;

public class AssetManager {
    public static final String AUTHORITY = "info.alvorio.mms.assetmanager";
    public static final String CONTENT_TYPE_ARCHIVE = "vnd.android.cursor.dir/vnd." + AUTHORITY + ".archive";
    public static final String CONTENT_ITEM_TYPE_ARCHIVE = "vnd.android.cursor.item/vnd." + AUTHORITY + ".archive";
    public static final String CONTENT_TYPE_ZIP_ENTRY = "vnd.android.cursor.dir/vnd." + AUTHORITY + ".zipentry";
    public static final String CONTENT_ITEM_TYPE_ZIP_ENTRY = "vnd.android.cursor.item/vnd." + AUTHORITY + ".zipentry";
    public static final Uri CONTENT_URI_ARCHIVE = Uri.parse("content://" + AUTHORITY + "/archives");
    public static final Uri CONTENT_URI_ZIP_ENTRY = Uri.parse("content://" + AUTHORITY + "/zipentries");
    public static final Uri CONTENT_URI_CONTENT = Uri.parse("content://" + AUTHORITY + "/contents");
}
