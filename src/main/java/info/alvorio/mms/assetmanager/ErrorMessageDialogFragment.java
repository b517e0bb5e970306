/*
 * Alert dialog built the same way as ErrorDialogFragment: the message comes from the "errorMsg"
 * argument, back presses cannot dismiss it, and its OK button ends the activity through
 * ErrorMessageDialogClickListener.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ErrorMessageDialogFragment extends SherlockDialogFragment {

	public static ErrorMessageDialogFragment newInstance(String msg) {
		ErrorMessageDialogFragment newInstance = new ErrorMessageDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("errorMsg", msg);
		newInstance.setArguments(bundle);
		newInstance.setCancelable(false);
		return newInstance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments holds the message only when the fragment was made through newInstance.
		String msg = getArguments().getString("errorMsg");
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_title).setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new ErrorMessageDialogClickListener(this)).create();
	}
}
