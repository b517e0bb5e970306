/*
 * Negative-button listener for the download confirmation; its click body is empty, so only the
 * dialog's default dismissal on a button press takes place.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
    final ConfirmDownloadDialog dialog;

    CancelClickListener2(ConfirmDownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
