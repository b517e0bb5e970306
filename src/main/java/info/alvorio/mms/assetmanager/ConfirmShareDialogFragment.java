/*
 * Shows an alert that asks the user to confirm public sharing and that cannot be cancelled. OK
 * hands control to the hosting upload activity's uploadFile through ConfirmShareOkListener, while
 * Cancel or any cancellation finishes the activity.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ConfirmShareDialogFragment extends SherlockDialogFragment {
	static public ConfirmShareDialogFragment newInstance() {
		ConfirmShareDialogFragment frag = new ConfirmShareDialogFragment();
		// Made non-cancellable so that back presses and outside touches cannot dismiss it and
		// leave the activity with no pending choice.
		frag.setCancelable(false);
		return frag;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String msg = getString(R.string.product_share_confirm_msg);
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.product_share_public))
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new ConfirmShareOkListener(this))
				.setNegativeButton(android.R.string.cancel, new ConfirmShareCancelListener(this))
				.setCancelable(false)
				.setOnCancelListener(this)
				.create();
		return dialog;
	}

}
