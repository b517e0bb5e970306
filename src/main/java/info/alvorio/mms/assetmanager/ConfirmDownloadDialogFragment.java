/*
 * Dialog fragment that asks the user to confirm a product download. newInstance stores the product
 * id in the arguments bundle, so the id survives re-creation of the fragment. onCreateDialog reads
 * the id back, wires OK to DownloadClickListener2 with that id and wires Cancel to
 * CancelClickListener3.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ConfirmDownloadDialogFragment extends SherlockDialogFragment {

    public static ConfirmDownloadDialogFragment newInstance(String productId) {
        ConfirmDownloadDialogFragment f = new ConfirmDownloadDialogFragment();

        Bundle args = new Bundle();
        args.putString("productId", productId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This depends on the fragment being built through newInstance; without arguments,
        // getArguments gives no bundle to read.
        String productId = getArguments().getString("productId");
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_download_message)
                .setPositiveButton(android.R.string.ok,
                        new DownloadClickListener2(this, productId))
                .setNegativeButton(android.R.string.cancel,
                        new CancelClickListener3(this))
                .create();

    }
}
