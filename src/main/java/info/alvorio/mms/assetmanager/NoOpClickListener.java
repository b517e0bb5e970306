/*
 * Dialog button listener for ConfigDetailFragment whose onClick does nothing, so the click only
 * closes the dialog.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final ConfigDetailFragment owner;

    NoOpClickListener(ConfigDetailFragment owner) {
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
    }
}
