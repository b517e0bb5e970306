/*
 * Cancel-button handler for the update dialog; it does nothing, so pressing Cancel only closes the
 * dialog and keeps the current screen.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelUpdateListener implements DialogInterface.OnClickListener {

    final ConfirmUpdateDialogFragment fragment;
    
    CancelUpdateListener(ConfirmUpdateDialogFragment confirmUpdateDialogFragment) {
        this.fragment = confirmUpdateDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // User clicked cancel; nothing to do.
    }
}
