/*
 * Cancel button handler for DeleteDialogFragment; it only logs the cancellation to
 * FileListFragment2.LOG and deletes nothing.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {

    final DeleteDialogFragment df;

    DeleteCancelListener(DeleteDialogFragment df) {
        this.df = df;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileListFragment2.LOG.info("delete_content cancel");
    }
}
