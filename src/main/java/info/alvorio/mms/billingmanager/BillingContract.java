/*
 * Content URIs of the billing provider; the services insert, query and delete billing rows through
 * billingUri.
 */
package info.alvorio.mms.billingmanager;

import android.net.Uri;
import android.provider.BaseColumns;

public class BillingContract implements BaseColumns {

    public static final Uri billingUri = Uri.parse("content://info.alvorio.mms.billing/billing");
    public static final Uri fileUri = Uri.parse("content://info.alvorio.mms.billing/file");
}
