/*
 * Listener for the Cancel button of the download confirmation dialog; its onClick does nothing, so
 * the click only closes the dialog.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener {
    final ConfirmDownloadDialogFragment owner;

    CancelClickListener3(ConfirmDownloadDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
