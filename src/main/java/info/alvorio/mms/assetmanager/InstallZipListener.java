/*
 * Dialog button handler that runs an ExtractArchiveTask on the stored archive URI, passing the
 * ZipInstaller as its first argument and an empty string to execute.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.net.Uri;

class InstallZipListener implements DialogInterface.OnClickListener {
    final ZipInstaller installer;
    final Uri uri;

    InstallZipListener(ZipInstaller installer, Uri uri) {
        this.installer = installer;
        this.uri = uri;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        new ExtractArchiveTask(installer, uri).execute("");
    }
}
