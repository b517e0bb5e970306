/*
 * Handles OK on ZipListFragment's install prompt. An archive named mms…zip whose
 * ProductManager.getVersion is at least 1 opens MMSProductInstallActivity with the file URI. Every
 * other file goes to ExtractArchiveTask.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class InstallConfirmListener implements DialogInterface.OnClickListener {
    final ZipListFragment fragment;
    final File file;

    InstallConfirmListener(ZipListFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = Uri.fromFile(file);
        // Versioned product packages go to the product installer; anything else is extracted directly.
        try {
            File uriFile = new File(uri.getPath());
            String filename = uriFile.getName();
            if (filename.startsWith("mms") && filename.endsWith(".zip")) {
                int version = ProductManager.getVersion(filename);
                if (version >= 1) {
                    final Intent intent = new Intent(fragment.getActivity(), MMSProductInstallActivity.class);
                    intent.setData(uri);
                    fragment.startActivity(intent);
                    // Returning here skips the direct extraction below.
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when the name does not match, the version is below 1, or the check threw, since
        // that exception is ignored.
        new ExtractArchiveTask(fragment.getActivity(), Uri.fromFile(file)).execute("");

    }
}
