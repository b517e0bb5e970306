/*
 * On click, closes the installer screen by calling finish on the ZipInstaller this listener holds.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;

class CloseInstallerListener implements View.OnClickListener {
    final ZipInstaller installer;

    CloseInstallerListener(ZipInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void onClick(View view) {
        installer.finish();
    }
}
