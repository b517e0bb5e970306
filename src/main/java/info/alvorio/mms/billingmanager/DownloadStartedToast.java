/*
 * Shows the download-started message. ProductDownloadService posts it through a Handler made in
 * its onCreate, so the Toast is shown from the main thread and not from the worker.
 */
package info.alvorio.mms.billingmanager;

import android.widget.Toast;

import info.alvorio.mms.assetmanager.R;

class DownloadStartedToast implements Runnable {
    final ProductDownloadService service;

    DownloadStartedToast(ProductDownloadService service) {
        this.service = service;
    }
    public @Override void run() {
        Toast.makeText(service, R.string.start_download_message, Toast.LENGTH_LONG).show();
    }
}
