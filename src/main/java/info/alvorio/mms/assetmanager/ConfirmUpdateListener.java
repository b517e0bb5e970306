/*
 * OK-button handler for the update dialog. It opens MMSStoreDownloadActivity with a VIEW intent
 * whose URI ends in the product id, then finishes the hosting activity so Back does not return to
 * the list.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ConfirmUpdateListener implements DialogInterface.OnClickListener {

    final ConfirmUpdateDialogFragment fragment;
    final String productId;

    ConfirmUpdateListener(ConfirmUpdateDialogFragment confirmUpdateDialogFragment, String productId) {
        this.fragment = confirmUpdateDialogFragment;
        this.productId = productId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // User clicked OK button.
        Intent intent = new Intent(fragment.getActivity(), MMSStoreDownloadActivity.class);
        intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId));
        intent.setAction(Intent.ACTION_VIEW);
        fragment.startActivity(intent);
        fragment.getActivity().finish();
    }
}
