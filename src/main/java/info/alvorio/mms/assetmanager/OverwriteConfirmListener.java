/*
 * On confirmation, builds an OAuth2 credential with the full Drive scope, stores it on the
 * GoogleDriveDownloadActivity host, and starts the account chooser.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

class OverwriteConfirmListener implements DialogInterface.OnClickListener {

	final OverwriteConfirmDialogFragment fragment;

	OverwriteConfirmListener(OverwriteConfirmDialogFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((GoogleDriveDownloadActivity) fragment.getActivity()).credential = GoogleAccountCredential
				.usingOAuth2(fragment.getActivity(),
						java.util.Collections.singleton("https://www.googleapis.com/auth/drive"));
		// The credential must be stored before this call because the chooser intent comes from it;
		// request code 1 matches the one DriveDownloadTask uses for ACCOUNT_ERROR.
		fragment.getActivity().startActivityForResult(
				((GoogleDriveDownloadActivity) fragment.getActivity()).credential
						.newChooseAccountIntent(),
				1);
	}
}
