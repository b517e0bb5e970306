/*
 * OK handler for the name dialog: an empty name reopens a fresh dialog, and any other name is
 * passed to the host activity's uploadAs.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class ConfigNameOkListener implements DialogInterface.OnClickListener {

	final ConfigNameDialogFragment fragment;

	ConfigNameOkListener(ConfigNameDialogFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = fragment.nameInput.getText().toString();
		// Zero-length input shows a new dialog under the tag "inputNameDialog". Otherwise the host
		// must be a GoogleDriveUploadConfigActivity, or the cast fails.
		if (name.length() == 0) {
			ConfigNameDialogFragment.newInstance().show(
					fragment.getActivity().getSupportFragmentManager(),
					"inputNameDialog");
		} else {
			((GoogleDriveUploadConfigActivity) fragment.getActivity())
					.uploadAs(name);
		}
	}
}
