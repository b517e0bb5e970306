/*
 * Runnable that, when run, starts the product upload on the given GoogleDriveUploadProductActivity
 * through startUpload.
 */
package info.alvorio.mms.assetmanager;

class ProductActivityRunnable implements Runnable {
	final GoogleDriveUploadProductActivity activity;

	ProductActivityRunnable(GoogleDriveUploadProductActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.startUpload();
	}
}
