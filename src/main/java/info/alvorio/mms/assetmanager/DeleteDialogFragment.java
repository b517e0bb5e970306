/*
 * Builds a confirmation dialog for deleting one path. newInstance stores the path in the fragment
 * arguments, and onCreateDialog reads it back both to fill the message text and to hand it, with
 * this fragment, to the OK button's listener. The cancel button's listener gets only the fragment.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DeleteDialogFragment extends SherlockDialogFragment {

	/**
	 * The path goes into the arguments bundle so it survives the fragment being recreated.
	 */
	public static DeleteDialogFragment newInstance(String path) {
		DeleteDialogFragment frag = new DeleteDialogFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments exist only when the fragment came from newInstance; a fragment made with
		// the bare constructor has none to read here.
		String path = getArguments().getString("path");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(getString(R.string.delete_content_dialog_title));
		// The path fills the placeholder in the message resource, so the user sees the exact
		// absolute path that will be passed on.
		alertDialogBuilder.setMessage(getString(R.string.delete_content_dialog_message, path));
		alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DeleteConfirmListener(this,path));
		alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DeleteCancelListener(this));

		return alertDialogBuilder.create();
	}
}
