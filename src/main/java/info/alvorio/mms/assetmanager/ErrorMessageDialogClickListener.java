/*
 * OK handler for ErrorMessageDialogFragment; like ErrorDialogClickListener, it sets
 * RESULT_CANCELED and finishes the host activity.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorMessageDialogClickListener implements DialogInterface.OnClickListener {

	final ErrorMessageDialogFragment fragment;

	ErrorMessageDialogClickListener(ErrorMessageDialogFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(
				Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
