/*
 * Negative-button handler of the share-confirmation dialog: it reports RESULT_CANCELED to the
 * caller and finishes the hosting activity, ending the flow without an upload.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ConfirmShareCancelListener implements DialogInterface.OnClickListener{
	final ConfirmShareDialogFragment fragment;
	ConfirmShareCancelListener(ConfirmShareDialogFragment f) {
		this.fragment = f;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
