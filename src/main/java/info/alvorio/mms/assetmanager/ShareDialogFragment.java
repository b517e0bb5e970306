/*
 * Lets the user pick how to share a product from a single-choice list with Google+ at index 0 and
 * "other" at index 1. ShareTypeListener stores the pick in selectedType, and ShareClickListener2
 * acts on it when OK is pressed. The "finish" argument decides whether closing the dialog also
 * finishes the host activity, and the OK button, the cancel button and onCancel all follow it.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ShareDialogFragment extends SherlockDialogFragment {
    /**
     * Its default of 0 matches the item checked when the list is created, so pressing OK without
     * tapping an item shares via Google+.
     */
    int selectedType;
    public static ShareDialogFragment newInstance(String productId, String fileName, boolean finish) {
        ShareDialogFragment frag = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putString("productId", productId);
        args.putString("path", fileName);
        args.putBoolean("finish", finish);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Read from the arguments rather than a field, so it still holds after the fragment is
        // recreated.
        boolean finish = getArguments().getBoolean("finish");
        if (finish) {
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String productId = args.getString("productId");
        String path = args.getString("path");
        boolean finish = args.getBoolean("finish");

        CharSequence[] items = new CharSequence[]{getString(R.string.share_type_googleplus), getString(R.string.share_type_other)};
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.share_type))
                .setSingleChoiceItems(items, 0, new ShareTypeListener(this))
                .setPositiveButton(android.R.string.ok, new ShareClickListener2(this, path, productId, finish))
                .setNegativeButton(android.R.string.cancel, new FinishOnClickListener(this, finish))
                .setOnCancelListener(this)
                .setCancelable(false)
                .create();
    }

}
