/*
 * Button handler for ConfigDetailFragment's duplicate-name dialog; its empty body means clicking
 * only closes the dialog and keeps the form.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class CancelConfigListener implements DialogInterface.OnClickListener {
    final ConfigDetailFragment fragment;

    CancelConfigListener(ConfigDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
