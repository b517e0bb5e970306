/*
 * newInstance stores the package name and the cancelable flag as arguments, and onCreateDialog
 * reads both back when the dialog is built, applying the flag there.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Asks to update the app packageName; OK opens its store page.
 */
public class UpdateDialogFragment extends SherlockDialogFragment {

    public static UpdateDialogFragment newInstance(String packageName, boolean cancelable) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("packageName", packageName);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click listener can capture it.
        final String packageName = getArguments().getString("packageName");
        // Applied on every creation from the arguments, so a recreated dialog keeps the same
        // cancelable behaviour.
        setCancelable(getArguments().getBoolean("cancelable"));
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setMessage(R.string.update_application_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name is appended to the market details URI as its id
                        // parameter.
                        Uri storeUri = Uri.parse("market://details?id=" + packageName);
                        startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
