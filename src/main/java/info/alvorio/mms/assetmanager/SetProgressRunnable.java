/*
 * Holds one progress value and passes it to the activity's setSupportProgress when run.
 */
package info.alvorio.mms.assetmanager;

class SetProgressRunnable implements Runnable {
    final SnapshotActivity activity;
    final int progress;
    SetProgressRunnable(SnapshotActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }
    @Override
    public void run() {
        activity.setSupportProgress(progress);
    }
}
