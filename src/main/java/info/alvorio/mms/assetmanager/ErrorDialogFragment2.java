/*
 * Shows an error alert that cannot be cancelled and whose message travels in the fragment
 * arguments. Its only button, through ErrorDialogOkListener, finishes the host activity with a
 * cancelled result.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ErrorDialogFragment2 extends SherlockDialogFragment {
	static public ErrorDialogFragment2 newInstance(String errorMsg) {
		ErrorDialogFragment2 frag = new ErrorDialogFragment2();
		Bundle args = new Bundle();
		// Kept in the arguments rather than a field so the message survives the fragment being
		// re-created, for example on rotation.
		args.putString("errorMsg", errorMsg);
		frag.setArguments(args);
		frag.setCancelable(false);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String errorMsg = getArguments().getString("errorMsg");
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_title)
				.setMessage(errorMsg)
				.setPositiveButton(android.R.string.ok, new ErrorDialogOkListener(this))
				.create();
		return dialog;
	}

}
