/*
 * Asks whether to download a newer version of a product. newInstance stores the product id in the
 * fragment arguments, which are kept when the fragment is recreated. onCreateDialog reads the id
 * back and wires OK to ConfirmUpdateListener and Cancel to CancelUpdateListener.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ConfirmUpdateDialogFragment extends SherlockDialogFragment {

    public static ConfirmUpdateDialogFragment newInstance(String productId) {
        ConfirmUpdateDialogFragment fragment = new ConfirmUpdateDialogFragment();

        Bundle args = new Bundle();
        args.putString("productId", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String productId = getArguments().getString("productId");
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_update_product_message)
                .setPositiveButton(android.R.string.ok,
                new ConfirmUpdateListener(this, productId))
                .setNegativeButton(android.R.string.cancel,
                new CancelUpdateListener(this))
                .create();
    }
}
