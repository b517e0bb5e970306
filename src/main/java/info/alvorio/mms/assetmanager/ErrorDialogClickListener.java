/*
 * OK handler for ErrorDialogFragment: dismissing the error ends the host activity with
 * RESULT_CANCELED, so the caller gets no result data.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {

	final ErrorDialogFragment fragment;

	ErrorDialogClickListener(ErrorDialogFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
