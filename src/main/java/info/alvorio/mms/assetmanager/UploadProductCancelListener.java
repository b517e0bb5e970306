/*
 * Cancel button of the product upload progress: cancel(true) makes isCancelled true, which the zip
 * loop and doInBackground poll.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class UploadProductCancelListener implements DialogInterface.OnClickListener {
	final UploadProductTask task;

	UploadProductCancelListener(UploadProductTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancel(true);
	}
}
