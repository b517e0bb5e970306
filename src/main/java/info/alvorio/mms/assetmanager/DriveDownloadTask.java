/*
 * Fetches a Google Drive file on a background thread while a horizontal progress dialog with a
 * Cancel button is shown, then ends the host activity with a result or shows an error.
 * onPreExecute builds the dialog, and doInBackground does the network and file work and publishes
 * byte counts. onProgressUpdate advances the bar, and onPostExecute reads the fields the worker
 * set. The worker shares the activity's fileId, extraText and credential and the static
 * driveService, so these must be ready before execute.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;

import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.billingmanager.StorageContract;
import info.alvorio.mms.util.text.TextConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fetches the Drive file named by activity.fileId. Player configs are read into
 * activity.extraText, and any other file is saved as product "gd_<fileId>" with a database row.
 * The outcome reaches onPostExecute through downloaded, error and authException.
 */
class DriveDownloadTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Created in onPreExecute and dismissed in onPostExecute; it is touched only on the UI thread.
	 */
	ProgressDialog progressDialog;
	final GoogleDriveDownloadActivity activity;
	/**
	 * Set true only when a branch has fully stored its content; onPostExecute checks it before
	 * error.
	 */
	boolean downloaded = false;
	/**
	 * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
	 * task neither returns a result nor shows an error.
	 */
	DownloadError error = DownloadError.NO_ERROR;
	/**
	 * Kept so that onPostExecute can launch its recovery intent.
	 */
	UserRecoverableAuthIOException authException;
	/**
	 * Set only for non-config files and stays 0 for player configs; it feeds the progress bar
	 * maximum.
	 */
	int fileSize = 0;

	public DriveDownloadTask(GoogleDriveDownloadActivity act) {
		activity = act;
	}

	@Override
	protected Void doInBackground(Void... params) {
		File productDir = ((MMSApplication) activity.getApplication())
				.getProductDir();
		// Each stream is set back to null after its explicit close, so finally only closes what an
		// exception left open.
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			// The metadata request comes first: its mime type chooses the branch, and its title,
			// description and size are used for product files.
			com.google.api.services.drive.model.File file = GoogleDriveDownloadActivity.driveService
					.files().get(activity.fileId).execute();
			// Player configs are read as UTF-8 text into memory, without touching disk or the
			// progress bar.
			if ("application/x-mms-playerconfig".equals(file.getMimeType())) {
				HttpResponse response = GoogleDriveDownloadActivity.driveService
						.getRequestFactory()
						.buildGetRequest(new GenericUrl(file.getDownloadUrl()))
						.execute();
				in = new BufferedInputStream(response.getContent());
				// バイトストリームから文字列ストリームへの変換と、
				// 最後の定数(今回なら"UTF-8")が読み取る文字コードの設定となる
				BufferedReader br = new BufferedReader(new InputStreamReader(
						in, "UTF-8"));
				StringBuilder strBuilder = new StringBuilder();
				// そして一行ずつ読み取る
				String line = null;
				// readLine strips line terminators and they are not added back, so lines "a" and
				// "b" become "ab".
				while ((line = br.readLine()) != null) {
					strBuilder.append(line);
				}
				in.close();
				in = null;
				activity.extraText = strBuilder.toString();
			} else {
				// A missing title falls back to "unknown", and a missing description to an empty
				// string.
				String title = "unknown";
				if (file.getTitle() != null) {
					title = file.getTitle();
				}
				String desc = "";
				if (file.getDescription() != null) {
					desc = TextConverter.convert(TextConverter.convert(file
							.getDescription()));
				}
				// This local long shadows the field. The length check below uses the long, while
				// the int copy only feeds the progress bar.
				long fileSize = file.getFileSize();
				this.fileSize = (int) fileSize;
				// Free space is checked before anything is deleted or downloaded. For example,
				// 5,000,000 bytes with 4,000,000 free gives DISK_FULL and leaves the existing
				// product untouched.
				if (fileSize > AssetUtils.getFreeSpace()) {
					error = DownloadError.DISK_FULL;
					return null;
				}
				// Any existing row for this product id is removed before the download, and it
				// stays removed if a later step fails.
				activity.getContentResolver().delete(
						StorageContract.productUri,
						"productId = ?",
						new String[] { "gd_" + activity.fileId });
				HttpResponse response = GoogleDriveDownloadActivity.driveService
						.getRequestFactory()
						.buildGetRequest(new GenericUrl(file.getDownloadUrl()))
						.execute();
				in = new BufferedInputStream(response.getContent());
				// The destination is productDir/gd_<fileId>.1.mmsprd, and any old file there is
				// deleted first.
				File download = new File(productDir, "gd_" + activity.fileId
						+ ".1.mmsprd");
				FileUtils.deleteFile(download);
				out = new BufferedOutputStream(new FileOutputStream(download));
				byte[] buffer = new byte[1024];
				long sum = 0;
				boolean cancelled = false;
				// Cancellation is polled before each read of up to 1024 bytes, and each chunk's
				// byte count is published so the bar grows by bytes received.
				while (true) {
					if (isCancelled()) {
						cancelled = true;
						break;
					}
					// read returns -1 at end of stream, which ends the loop.
					int readSize = in.read(buffer);
					if (readSize < 0) {
						break;
					}
					out.write(buffer, 0, readSize);
					sum += readSize;
					publishProgress(readSize);
				}
				// Both streams are closed before the checks, so buffered bytes are flushed and
				// download.length() sees the whole file.
				out.close();
				out = null;
				in.close();
				in = null;
				// a cancelled download leaves no partial file behind
				if (cancelled) {
					FileUtils.deleteFile(download);
					return null;
				}
				// A short or long body is discarded. For example, if Drive reports 2048 bytes and
				// only 1500 arrive, the file is deleted and IOERROR is set.
				if (download.length() != fileSize) {
					FileUtils.deleteFile(download);
					error = DownloadError.IOERROR;
					return null;
				}
				// The product row uses serial number 1, the same as the ".1" in the file name.
				ContentValues cv = new ContentValues();
				cv.put("productId", "gd_" + activity.fileId);
				cv.put("serialNo", 1);
				cv.put("productName", 1);
				cv.put("name", title);
				cv.put("description", desc);
				cv.put("developerName", "unknown");
				activity.getContentResolver().insert(
						StorageContract.productUri, cv);

			}
			// Not reached on DISK_FULL, a size mismatch or cancellation, because each of these
			// returns early.
			downloaded = true;
			GoogleDriveDownloadActivity.logger.info("shared = "
					+ file.get("shared"));
			if ((Boolean) file.get("shared")) {
				// shared files are additionally handed to the activity
				activity.writeMoment(activity.fileId);
			}
		} catch (UserRecoverableAuthIOException e) {
			// The user can resolve this auth failure, so the exception is kept to supply its
			// recovery intent.
			error = DownloadError.AUTH_ERROR;
			authException = e;
		} catch (IOException ex) {
			Logger.getLogger(GoogleDriveDownloadActivity.class.getName()).log(
					Level.SEVERE, null, ex);
			// Network and file errors, including a failing read, write or close in the copy loop,
			// map to IOERROR.
			error = DownloadError.IOERROR;
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException is treated as an account problem, which leads to the
			// account chooser.
			GoogleDriveDownloadActivity.logger.log(Level.WARNING, null, ex);
			error = DownloadError.ACCOUNT_ERROR;
		} finally {
			// Close failures here are only logged, so they never replace the error already
			// recorded.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Logger.getLogger(GoogleDriveDownloadActivity.class
							.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					Logger.getLogger(GoogleDriveDownloadActivity.class
							.getName()).log(Level.SEVERE, null, ex);
				}

			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The maximum starts at 0 and is set on the first progress update, because the size is
		// only known after the metadata request.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		// Back presses cannot close the dialog; the only exit is Cancel, which calls cancel(true)
		// through CancelDownloadListener.
		progressDialog.setCancelable(false);
		progressDialog.setMax(0);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				activity.getString(android.R.string.cancel),
				new CancelDownloadListener(this));
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Runs on the UI thread. values[0] is the byte count of one chunk, and repeating setMax on
		// every update covers the first one.
		progressDialog.setMax(fileSize);
		progressDialog.incrementProgressBy(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		if (downloaded) {
			Intent intent = new Intent();
			// extraText is set by the config branch; for a product file the intent carries no
			// "config" extra unless extraText was already set.
			if (activity.extraText != null) {
				intent.putExtra("config", activity.extraText);
			}
			activity.setResult(Activity.RESULT_OK,
					intent);
			activity.finish();
		} else {
			switch (error) {
			case DISK_FULL:
				ErrorDialogFragment
						.newInstance(
								activity.getString(R.string.sdcard_full_error))
						.show(activity.getSupportFragmentManager(),
								"errorDialog");
				break;
			case AUTH_ERROR:
				// Request code 2 marks auth recovery and 1 marks account choice;
				// OverwriteConfirmListener also uses 1 for the chooser.
				activity.startActivityForResult(authException.getIntent(), 2);
				break;
			case ACCOUNT_ERROR:
				activity.startActivityForResult(
						activity.credential.newChooseAccountIntent(), 1);
				break;
			case IOERROR:
				ErrorDialogFragment.newInstance(
						activity.getString(R.string.download_failed)).show(
						activity.getSupportFragmentManager(), "errorDialog");
				break;
			default:
				break;
			}
		}
	}
}
