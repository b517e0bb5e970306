/*
 * Cancels the download task it was built with when the progress dialog's Cancel button is pressed;
 * true allows the worker thread to be interrupted.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelDownloadListener2 implements DialogInterface.OnClickListener {

  final ProductDownloadTask task;

  CancelDownloadListener2(ProductDownloadTask inTask) {
    task = inTask;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    task.cancel(true);
  }
  
}
