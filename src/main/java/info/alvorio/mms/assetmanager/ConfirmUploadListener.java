/*
 * Queues a photo upload when the upload dialog's OK is pressed. It reads the typed description,
 * the image URI and config string from the hosting SnapshotActivity, and the Google account name.
 * It inserts them as one row through MMSConfigProvider.PHOTO_UPLOAD_URI, then starts
 * MMSWebConnectService with the command uploadPhoto.
 */
package info.alvorio.mms.assetmanager;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ConfirmUploadListener implements DialogInterface.OnClickListener {
    final UploadPictureDialog dialog;

    ConfirmUploadListener(UploadPictureDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        String description = dialog.descriptionEdit.getText().toString();
        // The hosting activity must be a SnapshotActivity, or this cast throws.
        SnapshotActivity activity = (SnapshotActivity) (dialog.getActivity());
        Uri outUri = activity.imageUri;
        String config = activity.config;
        if(dialog.getActivity() == null){
            SnapshotActivity.logger.warning("getActivity() == null");
        }
        SnapshotActivity.logger.warning("outUri == " + outUri.toString());
        ContentValues v = new ContentValues();
        // These keys match the photoUploadQueue columns that DatabaseHelper creates.
        v.put("uri", outUri.toString());
        v.put("description", description);
        v.put("config", config);
        v.put("accountName", com.google.android.gms.plus.Plus.AccountApi.getAccountName(activity.apiHelper.getApiClient()));
        dialog.getActivity().getContentResolver().insert(MMSConfigProvider.PHOTO_UPLOAD_URI, v);
        Intent wsIntent = new Intent(activity, MMSWebConnectService.class);
        wsIntent.putExtra("cmd", "uploadPhoto");
        activity.startService(wsIntent);
    }
}
