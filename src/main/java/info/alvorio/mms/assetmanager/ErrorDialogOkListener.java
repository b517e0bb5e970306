/*
 * OK handler of the error dialog: it reports RESULT_CANCELED to the caller and then finishes the
 * hosting activity, so acknowledging the error ends the screen.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorDialogOkListener implements DialogInterface.OnClickListener{
	final ErrorDialogFragment2 fragment;
	ErrorDialogOkListener(ErrorDialogFragment2 f) {
		this.fragment = f;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
