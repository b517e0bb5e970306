/*
 * Builds the dialog that asks for a description before a snapshot is uploaded: a message above a
 * multi-line text field. OK is handled by ConfirmUploadListener and Cancel by
 * CancelUploadListener. ConfirmUploadListener reads descriptionEdit directly, so that field holds
 * a value only after onCreateDialog has run.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class UploadPictureDialog extends SherlockDialogFragment {
    EditText descriptionEdit;
    public static UploadPictureDialog newInstance() {
        return new UploadPictureDialog();
    }




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView msg = new TextView(getActivity());
        msg.setText(R.string.upload_picture_to_mmsweb_message);
        layout.addView(msg);
        descriptionEdit = new EditText(getActivity());
        descriptionEdit.setGravity(Gravity.TOP);
        // At least ten lines tall and 80% of the screen width; a 1080-pixel-wide display gives 864
        // pixels after truncation to int.
        descriptionEdit.setMinLines(10);
        descriptionEdit.setWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.8));
        layout .addView(descriptionEdit);
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.upload_picture_to_mmsweb_title)
                .setView(layout )
                .setPositiveButton(android.R.string.ok, new ConfirmUploadListener(this)
                )
                .setNegativeButton(android.R.string.cancel, new CancelUploadListener(this)

                )
                .setCancelable(true)
                .create();
    }
}
