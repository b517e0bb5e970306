/*
 * Outcomes that UploadProductTask records in doInBackground and switches on in onPostExecute.
 */
package info.alvorio.mms.assetmanager;

enum UploadError {
	NO_ERROR,
	ACCOUNT_ERROR,
	AUTH_ERROR,
	DISK_FULL,
	IOERROR,
	CANCELED,
}
