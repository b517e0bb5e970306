/*
 * Wraps the Google Play services error dialog in a DialogFragment so it survives re-creation;
 * callers pass the Bundle from createArguments to setArguments before showing it.
 */
package info.alvorio.mms.assetmanager;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class PlayServicesErrorDialogFragment extends DialogFragment {
	static public Bundle createArguments(int playServiceStatus, int requestCode) {
		Bundle args = new Bundle();
		args.putInt("errorCode", playServiceStatus);
		args.putInt("requestCode", requestCode);
		return args;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int errorCode = args.getInt("errorCode");
		// The request code is handed to Play services so the resolution's result returns to the
		// host's onActivityResult under that code.
		int requestCode = args.getInt("requestCode");
		return com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
				requestCode);
	}
}
