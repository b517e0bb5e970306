/*
 * Records the tapped list index (0 for Google+, 1 for other) in the dialog's selectedType; the
 * dialog stays open until a button is pressed.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class ShareTypeListener implements DialogInterface.OnClickListener {
    final ShareDialogFragment dialog;

    ShareTypeListener(ShareDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        dialog.selectedType = which;
    }
}
