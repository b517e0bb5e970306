/*
 * Failure reasons the download task records; they decide which error screen the user sees.
 */
package info.alvorio.mms.assetmanager;

enum DownloadError2 {
    DISK_FULL, IOERROR, PRODUCTNOTPURCHASED;
}
