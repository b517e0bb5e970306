/*
 * Checks the entered product name, stores it and the share flag on the upload activity, then
 * either asks for share confirmation or uploads directly.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class ProductNameOkListener implements DialogInterface.OnClickListener {
	final ProductNameDialogFragment fragment;

	ProductNameOkListener(ProductNameDialogFragment f) {
		this.fragment = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = fragment.nameInput.getText().toString();
		// An empty name re-shows a fresh dialog, because clicking OK has already dismissed this
		// one; the share checkbox state carries over.
		if (name.length() == 0) {
			// いいかえす
			ProductNameDialogFragment frag = ProductNameDialogFragment
					.newInstance("", fragment.shareCheckBox.isChecked());
			frag.show(fragment.getActivity().getSupportFragmentManager(),
				"inputNameDialog");
			return;
		}
		GoogleDriveUploadProductActivity activity = 
				(GoogleDriveUploadProductActivity) fragment.getActivity();
		// The product name is stored in the activity's accountName field, which UploadProductTask
		// uses as the Drive file title.
		activity.accountName = name;
		activity.share = fragment.shareCheckBox.isChecked();

		if (activity.share) {
			// 共有指定
			ConfirmShareDialogFragment frag = ConfirmShareDialogFragment.newInstance();
			frag.show(fragment.getFragmentManager(), "ConfirmShareDialog");
		} else {
			activity.uploadFile();
		}
	}
}
