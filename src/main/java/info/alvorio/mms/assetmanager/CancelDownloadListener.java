/*
 * Dialog button handler that stops a running download task; cancel(true) also interrupts the
 * worker thread.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelDownloadListener implements DialogInterface.OnClickListener {

	final DriveDownloadTask task;

	CancelDownloadListener(DriveDownloadTask t) {
		task = t;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancel(true);
	}
}
