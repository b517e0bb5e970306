/*
 * Starts MMSStoreDownloadActivity with a VIEW intent whose data is a Google Docs file URL ending
 * in the product id, launched from the confirmation dialog's host activity.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final ConfirmDownloadDialog dialog;
    final String productId;

    DownloadClickListener(ConfirmDownloadDialog dialog, String productId) {
        this.dialog = dialog;
        this.productId = productId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // getActivity() is read at click time, so the dialog must still be attached to an activity
        // when OK is pressed.
        Intent downloadIntent = new Intent(dialog.getActivity(), MMSStoreDownloadActivity.class);
        downloadIntent.setData(Uri.parse("https://docs.google.com/file/d/" + productId));
        downloadIntent.setAction(Intent.ACTION_VIEW);
        dialog.getActivity().startActivity(downloadIntent);
    }
}
