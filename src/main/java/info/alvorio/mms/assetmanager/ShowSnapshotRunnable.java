/*
 * Shows the saved snapshot once SaveSnapshotThread posts it: it sets the bitmap on the image view,
 * refreshes the options menu and broadcasts the new picture's MediaStore URI.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.widget.ImageView;

class ShowSnapshotRunnable implements Runnable {
    private final SaveSnapshotThread mSaveSnapshotThread;

    ShowSnapshotRunnable(SaveSnapshotThread mSaveSnapshotThread) {
        this.mSaveSnapshotThread = mSaveSnapshotThread;
    }

    @Override
    public void run() {
        mSaveSnapshotThread.activity.imageView.setImageBitmap(mSaveSnapshotThread.activity.snapshotBitmap);
        mSaveSnapshotThread.activity.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mSaveSnapshotThread.activity.supportInvalidateOptionsMenu();
        // Announce the new picture
        mSaveSnapshotThread.activity.sendBroadcast(
                new Intent("com.android.camera.NEW_PICTURE",
                        mSaveSnapshotThread.activity.imageUri));
        // The image view keeps its own reference, so clearing the field leaves the display intact,
        // but snapshotBitmap reads null afterwards.
        mSaveSnapshotThread.activity.snapshotBitmap = null;
    }
}
