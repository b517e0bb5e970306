/*
 * Asks the user to confirm an overwrite in a dialog that closes only through its buttons. OK moves
 * on to account selection through OverwriteConfirmListener, and Cancel ends the activity through
 * OverwriteCancelListener.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class OverwriteConfirmDialogFragment extends SherlockDialogFragment {

	public static OverwriteConfirmDialogFragment newInstance() {
		OverwriteConfirmDialogFragment newInstance = new OverwriteConfirmDialogFragment();
		// The fragment and the built dialog are both non-cancelable, so a back press cannot skip
		// the choice.
		newInstance.setCancelable(false);
		return newInstance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.googledrivedownload_name)
				.setMessage(R.string.overwrite_message)
				.setPositiveButton(android.R.string.ok,
						new OverwriteConfirmListener(this))
				.setNegativeButton(android.R.string.cancel,
						new OverwriteCancelListener(this)).setCancelable(false)
				.create();
	}
}
