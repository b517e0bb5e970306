/*
 * Cancel handler for ZipListFragment's install prompt; its empty body means the dialog closes and
 * nothing is installed.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelZipListener implements DialogInterface.OnClickListener {
    final ZipListFragment fragment;

    CancelZipListener(ZipListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
