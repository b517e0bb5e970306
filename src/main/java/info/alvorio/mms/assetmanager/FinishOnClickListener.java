/*
 * Finishes the share dialog's host activity on click when finishOnClose is true; otherwise the
 * click only closes the dialog.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final ShareDialogFragment dialog;
    final boolean finishOnClose;

    FinishOnClickListener(ShareDialogFragment dialog, boolean finishOnClose) {
        this.dialog = dialog;
        this.finishOnClose = finishOnClose;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // this.dialog is the fragment; the DialogInterface parameter of the same name shadows it.
        if (finishOnClose) {
            this.dialog.getActivity().finish();
        }
    }
}
