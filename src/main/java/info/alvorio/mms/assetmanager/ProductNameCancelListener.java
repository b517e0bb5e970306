/*
 * Cancel handler of the product-name dialog: it reports RESULT_CANCELED to the caller and finishes
 * the hosting activity, abandoning the upload before it starts.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ProductNameCancelListener implements DialogInterface.OnClickListener{
	final ProductNameDialogFragment fragment;
	ProductNameCancelListener(ProductNameDialogFragment f) {
		this.fragment = f;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.getActivity().setResult(Activity.RESULT_CANCELED);
		fragment.getActivity().finish();
	}
}
