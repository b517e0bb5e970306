/*
 * Lists the same five outcome constants as DownloadError, in the same order.
 */
package info.alvorio.mms.assetmanager;

enum DownloadErrorCode {
	NO_ERROR, ACCOUNT_ERROR, AUTH_ERROR, DISK_FULL, IOERROR
}
