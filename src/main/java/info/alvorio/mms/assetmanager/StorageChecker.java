/*
 * Gates storage-dependent screens on external storage being mounted, showing an alert otherwise.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

public class StorageChecker {
    /**
     * Returns true when external storage is mounted. Otherwise it shows an alert and returns false
     * at once; with finish set, pressing OK then finishes the activity.
     */
    public static boolean checkExternalStorage(final Activity activity, final boolean finish) {
        // Only the fully mounted state passes; read-only or missing storage shows the alert.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final AlertDialog.Builder ab;
            ab = new AlertDialog.Builder(activity);
            ab.setTitle(activity.getString(android.R.string.dialog_alert_title));
            ab.setMessage(activity.getString(R.string.insert_sd_card_message));
            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Without finish, OK only dismisses the dialog and the activity stays open.
                    if(finish) {
                        activity.finish();
                    }
                }
            });
            // show returns at once, so callers must stop their own setup when false comes back
            // instead of waiting for OK.
            ab.show();
            return false;
        } else {
            return true;
        }
    }
    
}
