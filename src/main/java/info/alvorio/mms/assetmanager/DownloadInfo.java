/*
 * Holds the target file name and source URL that the store returned for one product.
 */
package info.alvorio.mms.assetmanager;

/** ダウンロード情報を格納するクラス
*/
class DownloadInfo {
    
  public DownloadInfo(String fileName, String downloadUrl) {
    this.fileName = fileName;
    this.downloadUrl = downloadUrl;
  }

  String fileName;
  String downloadUrl;
}
