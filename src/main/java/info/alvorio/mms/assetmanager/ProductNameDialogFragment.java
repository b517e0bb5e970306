/*
 * Builds a dialog that cannot be cancelled and asks for a product name and whether to share it
 * publicly, prefilled from the fragment arguments. The EditText and CheckBox are kept in package
 * fields so ProductNameOkListener can read them when OK is pressed. Cancel and any cancellation
 * finish the host activity.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ProductNameDialogFragment extends SherlockDialogFragment {
	/**
	 * Both widgets are created anew in each onCreateDialog and are null until the dialog has been
	 * built.
	 */
	EditText nameInput;
	CheckBox shareCheckBox;

	static public ProductNameDialogFragment newInstance(String name, boolean share) {
		ProductNameDialogFragment frag = new ProductNameDialogFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putBoolean("share", share);
		frag.setArguments(args);
		frag.setCancelable(false);
		return frag;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		nameInput = new EditText(getActivity());
		nameInput.setMaxLines(1);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefilled from the arguments, so the dialog re-shown after an empty name starts blank
		// but keeps the share choice.
		nameInput.setText(getArguments().getString("name"));

		// 共有? [x]yes
		shareCheckBox = new CheckBox(getActivity());
		shareCheckBox.setText(getString(R.string.product_share_public));
		shareCheckBox.setChecked(getArguments().getBoolean("share"));
		
		// A vertical LinearLayout stacks the name field above the checkbox as the dialog's custom
		// view.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(nameInput);
		layout.addView(shareCheckBox);
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(R.string.product_name))
				.setPositiveButton(android.R.string.ok, new ProductNameOkListener(this))
				.setNegativeButton(android.R.string.cancel, new ProductNameCancelListener(this))
				.setView(layout)
				.setCancelable(false)
				.setOnCancelListener(this)
				.create();
		return dialog;
	}

}
