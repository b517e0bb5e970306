/*
 * Asks the user to confirm downloading one product. The id travels in the fragment arguments, OK
 * hands it to DownloadClickListener, and cancel goes to CancelClickListener2.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ConfirmDownloadDialog extends SherlockDialogFragment {

    /**
     * Passing the id through setArguments rather than a field lets it survive the framework
     * recreating the fragment, since onCreateDialog reads it back under the same "productId" key.
     */
    public static ConfirmDownloadDialog newInstance(String productId) {
        ConfirmDownloadDialog frag = new ConfirmDownloadDialog();
        Bundle args = new Bundle();
        args.putString("productId", productId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String productId = getArguments().getString("productId");
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_download_message)
                .setPositiveButton(android.R.string.ok, new DownloadClickListener(this, productId))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener2(this))
                .create();
    }

}
