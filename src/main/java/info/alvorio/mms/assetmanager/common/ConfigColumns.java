/*
 * Column constants for a content provider, adding the URI of its configs collection to the
 * standard BaseColumns names.
 */
package info.alvorio.mms.assetmanager.common;

import android.net.Uri;
import android.provider.BaseColumns;

public class ConfigColumns implements BaseColumns {

	public static final Uri CONTENT_URI = Uri.parse("content://info.alvorio.mms.mmsconfig/configs");
}
