/*
 * Listener for the OK button of the download confirmation dialog. It opens
 * MMSStoreDownloadActivity with a VIEW intent whose data is a Google Docs file URL that ends in
 * the product id.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class DownloadClickListener2 implements DialogInterface.OnClickListener {

    final ConfirmDownloadDialogFragment owner;
    final String productId;

    DownloadClickListener2(ConfirmDownloadDialogFragment owner, String productId) {
        this.owner = owner;
        this.productId = productId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(owner.getActivity(), MMSStoreDownloadActivity.class);
        intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId));
        intent.setAction(Intent.ACTION_VIEW);
        owner.getActivity().startActivity(intent);
    }
}
