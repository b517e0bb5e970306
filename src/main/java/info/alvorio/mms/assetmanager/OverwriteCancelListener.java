/*
 * Cancel handler for the overwrite confirmation: declining ends the activity with RESULT_CANCELED
 * before any account chooser is opened.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class OverwriteCancelListener implements DialogInterface.OnClickListener {

	final OverwriteConfirmDialogFragment fragment;

	OverwriteCancelListener(OverwriteConfirmDialogFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
