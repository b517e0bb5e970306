/*
 * Dialog button handler that closes the installer by calling finish on the held ZipInstaller,
 * whichever button index is passed.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class FinishInstallerListener implements DialogInterface.OnClickListener {
    final ZipInstaller installer;

    FinishInstallerListener(ZipInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        installer.finish();
    }
}
