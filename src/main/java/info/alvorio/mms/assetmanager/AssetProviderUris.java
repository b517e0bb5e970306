/*
 * Holds the content URIs for archives, ZIP entries and contents as shared constants, all under one
 * provider authority.
 */
package info.alvorio.mms.assetmanager;

import android.net.Uri;

public class AssetProviderUris {
	public static final Uri ARCHIVES_URI = Uri.parse("content://info.alvorio.mms.assetmanager/archives");
	public static final Uri ZIP_ENTRIES_URI = Uri.parse("content://info.alvorio.mms.assetmanager/zipentries");
	public static final Uri CONTENTS_URI = Uri.parse("content://info.alvorio.mms.assetmanager/contents");
}
