/*
 * Uploads the activity's config string to Google Drive as a new file, then grants anyone read
 * permission, behind a horizontal progress dialog. doInBackground makes both Drive calls and
 * records the outcome in fields. onPostExecute reads those fields on the UI thread and either
 * returns the file id or starts account selection, reauthorization or an error dialog.
 */
package info.alvorio.mms.assetmanager;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.util.logging.Level;

class UploadConfigTask extends AsyncTask<Void, Integer, Void> {
	final GoogleDriveUploadConfigActivity activity;
	ProgressDialog progressDialog;

	/**
	 * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes those
	 * writes visible to the UI thread.
	 */
	boolean uploaded = false;
	DownloadErrorCode error = DownloadErrorCode.NO_ERROR;
	UserRecoverableAuthIOException authException;

	public UploadConfigTask(GoogleDriveUploadConfigActivity activity) {
		super();
		this.activity = activity;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new UploadConfigCancelListener(this));
		progressDialog.show();
	}

	// 非同期
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The config is sent as UTF-8 bytes under a custom MIME type; the encoding failure
			// getBytes can throw is an IOException, caught below.
			ByteArrayContent mediaContent = new ByteArrayContent("application/x-mms-playerconfig", activity.config.getBytes("UTF-8"));

			File body = new File();
			body.setTitle(activity.name);
			File insertFile = GoogleDriveUploadConfigActivity.driveService.files().insert(body, mediaContent).execute();
			
	        activity.fileId = insertFile.getId();
	        
	        // Each of the two steps adds 50 to the bar, so it moves from 0 to 50, then to 100, the
	        // maximum set in onPreExecute.
	        publishProgress(50);

			Permission newPermission = new Permission();
			// Type anyone with role reader lets any user holding the file's link read it.
			newPermission.setType("anyone");
			newPermission.setRole("reader");
			GoogleDriveUploadConfigActivity.driveService.permissions().insert(activity.fileId, newPermission).execute();
			
			publishProgress(50);

			uploaded = true;
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			// This catch precedes the IOException catch because UserRecoverableAuthIOException is
			// its subclass; the intent it carries is kept for the consent screen.
			error = DownloadErrorCode.AUTH_ERROR;
			authException = userRecoverableException;
		} catch (IOException ex) {
			GoogleDriveUploadConfigActivity.logger.log(Level.SEVERE, null, ex);
			error = DownloadErrorCode.IOERROR;
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException is treated as an account problem and leads to the
			// account chooser.
			GoogleDriveUploadConfigActivity.logger.log(Level.WARNING, null, ex);
			error = DownloadErrorCode.ACCOUNT_ERROR;
		}
		return null;
	}

	// パラメータに基づいて プログレスダイアログ更新
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		progressDialog.incrementProgressBy(values[0]);
	}

	// 結果表示 他
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();

		if (uploaded) {
			GoogleDriveUploadConfigActivity.logger.info("fileId = " + activity.fileId);
			Intent data = new Intent();
			data.putExtra("fileId", activity.fileId);
			activity.setResult(GoogleDriveUploadConfigActivity.RESULT_OK, data);
			activity.writeMoment(activity.fileId);
			activity.finish();
		} else {
			// Request codes 1 and 2 let the activity's onActivityResult tell the account chooser
			// apart from the authorization screen.
			switch (error) {
			case ACCOUNT_ERROR:
				activity.startActivityForResult(activity.credential.newChooseAccountIntent(), 1);
				return;
			case AUTH_ERROR:
				activity.startActivityForResult(authException.getIntent(), 2);
				return;
			case DISK_FULL:
				ErrorDialogFragment.newInstance(activity.getString(R.string.sdcard_full_error)).show(activity.getSupportFragmentManager(), "errorDialog");
				return;
			case IOERROR:
				ErrorDialogFragment.newInstance(activity.getString(R.string.upload_failed)).show(activity.getSupportFragmentManager(), "errorDialog");
				return;
			}
		}
	}
}
