/*
 * Plays sound 11 through the activity's sound player on each click, whatever isSaved() returns.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;

class SnapshotClickListener implements View.OnClickListener {
    final SnapshotActivity activity;

    SnapshotClickListener(SnapshotActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if (activity.isSaved()) {
            activity.soundPlayer.play(11);
        } else {
            activity.soundPlayer.play(11);
        }
    }
}
