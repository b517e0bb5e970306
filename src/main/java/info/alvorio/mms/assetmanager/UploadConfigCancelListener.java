/*
 * Cancel-button handler of the config upload progress dialog; cancel(true) also interrupts the
 * AsyncTask's worker thread.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class UploadConfigCancelListener implements DialogInterface.OnClickListener {
	final UploadConfigTask task;

	UploadConfigCancelListener(UploadConfigTask task) {
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancel(true);
	}
}
