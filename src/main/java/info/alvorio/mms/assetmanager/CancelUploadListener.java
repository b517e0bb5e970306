/*
 * Cancel handler for UploadPictureDialog; its empty body means the dialog closes and no upload row
 * is queued.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelUploadListener implements DialogInterface.OnClickListener {
    final UploadPictureDialog dialog;

    CancelUploadListener(UploadPictureDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
