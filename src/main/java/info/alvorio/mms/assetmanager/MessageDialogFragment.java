/*
 * newInstance packs title and message into the arguments bundle, and onCreateDialog reads them
 * back to build the AlertDialog.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Message box with a title and one OK button, which finishes the hosting activity.
 */
public class MessageDialogFragment extends SherlockDialogFragment {

    public static MessageDialogFragment newInstance(String title, String msg) {
        MessageDialogFragment newInstance = new MessageDialogFragment();
        // Arguments rather than fields, because the system recreates fragments through their empty
        // constructor and keeps only the arguments.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        newInstance.setArguments(bundle);
        // Back and outside touches can't dismiss it; OK is the only way out.
        newInstance.setCancelable(false);
        return newInstance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("msg"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the whole hosting activity, not only the dialog, so use it for
                        // messages that end the screen.
                        getActivity().finish();
                    }
                }).create();
    }
}
