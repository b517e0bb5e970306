/*
 * Server reply for a product download: the file name to save under and the URL to fetch.
 */
package info.alvorio.mms.billingmanager;

class DownloadInfo {

    String fileName;
    String downloadUrl;

    public DownloadInfo(String fileName, String downloadUrl) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
    }

}
