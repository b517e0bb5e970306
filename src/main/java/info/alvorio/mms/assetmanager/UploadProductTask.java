/*
 * Zips the folder named by the activity's fileName into a temporary file in the external cache,
 * uploads it to Google Drive titled with the entered name, and optionally makes it publicly
 * readable, behind a progress dialog. Zipping fills the first half of the bar from bytes written
 * against a size computed beforehand, and the Drive steps add fixed amounts. doInBackground
 * records the outcome in fields that onPostExecute reads to show the share dialog, account or
 * authorization screens, or an error. Cancellation is polled with isCancelled and surfaces as
 * AssetRuntimeException.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

class UploadProductTask extends AsyncTask<Void, Integer, Void> {
	final GoogleDriveUploadProductActivity activity;
	ProgressDialog progressDialog;

	boolean success = false;
	UploadError error = UploadError.NO_ERROR;
	UserRecoverableAuthIOException authException;
	byte buffer[] = new byte[4096];
	
	/**
	 * totalBytes is the summed size of the files under the source folder and bytesWritten the
	 * bytes copied so far; their ratio drives the first 50 percent of the bar.
	 */
	long totalBytes;
	long bytesWritten;
	long zipSize;
	
	public UploadProductTask(GoogleDriveUploadProductActivity activity) {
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
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			activity.getString(android.R.string.cancel),
			new UploadProductCancelListener(this));
		progressDialog.show();
	}

	// 非同期
	@Override
	protected Void doInBackground(Void... params) {
		java.io.File cache = activity.getExternalCacheDir();
		java.io.File tempZipFile = new java.io.File(cache, "temporary_upload_zip.tmp");

		try {
			zipFolder(new java.io.File(activity.fileName), tempZipFile);

			FileContent mediaContent = new FileContent("application/zip",
					tempZipFile);

			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			body.setTitle(activity.accountName);
			com.google.api.services.drive.model.File insertFile = GoogleDriveUploadProductActivity.driveService.files()
					.insert(body, mediaContent).execute();

			activity.fileId = insertFile.getId();

			// onProgressUpdate shows this base plus the byte share; with all counted bytes
			// written, that is 40 + 50 = 90.
			publishProgress(40);
			// A cancel requested during the insert is noticed here; throwing AssetRuntimeException
			// jumps to its catch, which records CANCELED.
			if (isCancelled()) {
				throw new AssetRuntimeException();
			}

			if (activity.share) {
				Permission newPermission = new Permission();
				newPermission.setType("anyone");
				newPermission.setRole("reader");
				GoogleDriveUploadProductActivity.driveService.permissions()
						.insert(activity.fileId, newPermission).execute();
			}

			publishProgress(50);

			success = true;
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			// Caught before IOException, its superclass; the exception is kept so onPostExecute
			// can start its consent intent.
			error = UploadError.AUTH_ERROR;
			authException = userRecoverableException;
		} catch (IOException ex) {
			GoogleDriveUploadProductActivity.logger.log(Level.SEVERE, null, ex);
			error = UploadError.IOERROR;
		} catch (IllegalArgumentException ex) {
			GoogleDriveUploadProductActivity.logger.log(Level.WARNING, null, ex);
			error = UploadError.ACCOUNT_ERROR;
		} catch (AssetRuntimeException are) {
			GoogleDriveUploadProductActivity.logger.info("canceled");
			error = UploadError.CANCELED;
		} finally {
			// Runs on every outcome, so each run tries to remove the temporary ZIP.
			FileUtils.deleteFile(tempZipFile);
			tempZipFile.delete();
		}
		return null;
	}

	/**
	 * ディレクトリ(とその下)をZIPファイルにまとめる
	 *
	 * @param zip ZIP出力ストリーム
	 * @param dir 圧縮たいフォルダ
	 * @throws IOException
	 */
	public void addDirectoryToZip(ZipArchiveOutputStream zip, java.io.File dir, String sameDirPath) throws IOException {
		dir.listFiles();

		// 1つずつファイルを取得して圧縮していく
		String localPath = "";
		// Entry names are paths relative to the root folder: the root adds no prefix, and each
		// subfolder adds its name plus a slash, for example sub/a.txt.
		if (sameDirPath == null) {
			localPath = "";
		} else {
			localPath = sameDirPath + "/";
		}
		java.io.File[] subdirlist = dir.listFiles();
		for (java.io.File subFile : subdirlist) {
			if (subFile.isDirectory()) {
				// ディレクトリなので、再帰する
				addDirectoryToZip(zip, subFile, localPath + subFile.getName());
			} else {
				// Only files whose names start with a dot are skipped; dot-named folders are still
				// recursed into, because the directory test comes first.
				if (subFile.getName().startsWith(".")) {
					// "." 始まりはスキップ
					continue;
				}
				// ファイルの圧縮開始
				ZipArchiveEntry ze = new ZipArchiveEntry(localPath + subFile.getName());
				zip.putArchiveEntry(ze);

				InputStream in = null;
				try {
					// 圧縮対象ファイルの読み込みストリームを開く
					in = new BufferedInputStream(new FileInputStream(subFile));
					// サイズ分のバイト数を読み取る
					int count;
					while ((count = in.read(buffer)) >= 0) {
						// 圧縮ファイルに書き込む
						zip.write(buffer, 0, count);
						bytesWritten += count;
						// Polled once per 4096-byte chunk so a cancel stops large files quickly;
						// the exception passes through finally, which closes the stream and the
						// entry.
						if (isCancelled()) {
							throw new AssetRuntimeException();
						}
					}
				} finally {
					// Published once per file with base 0, so during zipping the bar shows only
					// the byte share: 300 of 1200 bytes gives 300 * 50 / 1200 = 12.
					publishProgress(0);
					if (in != null) {
						in.close();
					}
					// 現在のzipエントリーへの書き出しを終わらせます
					zip.closeArchiveEntry();
				}
			}
		}
	} // end addDirectoryToZip

	/**
	 * Recursively adds the length of every file under dir to totalBytes; it accumulates into the
	 * field, so it relies on totalBytes starting at 0 for a fresh task.
	 */
	void computeTotalSize(java.io.File dir) {
		java.io.File[] subdirlist = dir.listFiles();
		for (java.io.File subFile : subdirlist) {
			if (subFile.isDirectory()) {
				// ディレクトリなので、再帰する
				computeTotalSize(subFile);
			} else {
				totalBytes += subFile.length();
			}
		}
	}

	/**
	 * 指定したフォルダをzipファイルにして出力します
	 *
	 * @param targetDir 圧縮したいフォルダ
	 * @param output 出力ファイル
	 * @throws IOException
	 */
	public void zipFolder(java.io.File targetDir, java.io.File output) throws IOException {

		ZipArchiveOutputStream zip = null;

		try {
			zip = new ZipArchiveOutputStream(output);
			zip.setEncoding("MS932");

			computeTotalSize(targetDir);
			addDirectoryToZip(zip, targetDir, null);

			// Closed before measuring so the archive is complete and output.length() is the final
			// ZIP size; the close in finally covers the failure path.
			zip.close();
			zipSize = output.length();
		} finally {
			if (zip != null) {
				zip.close();
		}
		}
	}
	// パラメータに基づいて プログレスダイアログ更新
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// A folder with no bytes would divide by zero, so the bar stays at 0.
		if (totalBytes == 0) {
			progressDialog.setProgress(0);
		} else {
			long byteProgress = bytesWritten * 50 / totalBytes;
			long totalProgress = values[0] + byteProgress;
			progressDialog.setProgress((int)totalProgress);
		}
	}

	// 結果表示 他
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The exception is swallowed so a failed dismiss, for example when the window is already
		// gone, does not block the result handling below.
		try {
			progressDialog.dismiss();
		} catch(Exception dummy) {
			
		}

		if (success) {
			GoogleDriveUploadProductActivity.logger.info("fileId = " + activity.fileId);
			Intent data = new Intent();
			data.putExtra("fileId", activity.fileId);
			activity.setResult(GoogleDriveUploadProductActivity.RESULT_OK, data);
			String googleDriveId = "gd_" + activity.fileId;

			if (activity.share) {
				activity.writePlusMoment(googleDriveId);
			}
			ShareDialogFragment frag = ShareDialogFragment.newInstance(googleDriveId, "", true);
			frag.show(activity.getSupportFragmentManager(), "ShareDialog");
		} else {
			// Request codes 1 and 2 let onActivityResult tell the account chooser apart from the
			// authorization screen; I/O and disk errors show ErrorDialogFragment2, whose OK
			// finishes the activity.
			switch (error) {
			case ACCOUNT_ERROR:
				activity.startActivityForResult(activity.credential.newChooseAccountIntent(), 1);
				return;
			case AUTH_ERROR:
				activity.startActivityForResult(authException.getIntent(), 2);
				return;
			case DISK_FULL:
				ErrorDialogFragment2.newInstance(activity.getString(R.string.sdcard_full_error)).show(activity.getSupportFragmentManager(), "errorDialog");
				return;
			case IOERROR:
				ErrorDialogFragment2.newInstance(activity.getString(R.string.upload_failed)).show(activity.getSupportFragmentManager(), "errorDialog");
				return;
			case CANCELED:
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				return;
			}
		}
	}
	
	/**
	 * AsyncTask runs this on the UI thread after cancel, once doInBackground returns; it ends the
	 * activity with RESULT_CANCELED.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
