/*
 * Positive-button handler of the share confirmation: it starts the upload via uploadFile by
 * casting the host, so the dialog must live in GoogleDriveUploadProductActivity.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class ConfirmShareOkListener implements DialogInterface.OnClickListener{
	final ConfirmShareDialogFragment fragment;
	ConfirmShareOkListener(ConfirmShareDialogFragment f) {
		this.fragment = f;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((GoogleDriveUploadProductActivity)fragment.getActivity()).uploadFile();
	}
}
