/*
 * Negative-button handler for the configuration-name dialog: it reports RESULT_CANCELED and closes
 * the host activity, so no upload is started.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ConfigNameCancelListener implements DialogInterface.OnClickListener {

	final ConfigNameDialogFragment fragment;

	ConfigNameCancelListener(ConfigNameDialogFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
