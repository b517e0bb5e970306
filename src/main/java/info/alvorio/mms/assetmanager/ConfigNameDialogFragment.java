/*
 * Builds a non-cancelable alert dialog with a single-line text field that asks for a configuration
 * name. Its OK and Cancel buttons go to ConfigNameOkListener and ConfigNameCancelListener, and the
 * OK listener reads nameInput from this fragment.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ConfigNameDialogFragment extends SherlockDialogFragment {

	/**
	 * Created anew in each onCreateDialog, so it is null until the dialog has been built.
	 */
	EditText nameInput;

	public static ConfigNameDialogFragment newInstance() {
		ConfigNameDialogFragment newInstance = new ConfigNameDialogFragment();
		// Back presses and outside taps cannot dismiss it; the user has to choose OK or Cancel.
		newInstance.setCancelable(false);
		return newInstance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		nameInput = new EditText(getActivity());
		nameInput.setMaxLines(1);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Input the name of configuration")
				.setPositiveButton(android.R.string.ok,
						new ConfigNameOkListener(this))
				.setNegativeButton(android.R.string.cancel,
						new ConfigNameCancelListener(this)).setView(nameInput)
				.setCancelable(false).create();
	}
}
