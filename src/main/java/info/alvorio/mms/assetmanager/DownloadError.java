/*
 * Outcome codes that the download task records for onPostExecute to act on.
 */
package info.alvorio.mms.assetmanager;

enum DownloadError {
	NO_ERROR, ACCOUNT_ERROR, AUTH_ERROR, DISK_FULL, IOERROR
}
