/*
 * Confirm button handler for DeleteDialogFragment. It casts the dialog's target fragment to
 * FileListFragment2 and starts a DeleteDirectoryAsyncTask on filePath with the dialog's activity.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;

import java.io.File;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteDialogFragment df;
    final String filePath;

    DeleteConfirmListener(DeleteDialogFragment df, String filePath) {
        this.df = df;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        FileListFragment2.LOG.warning("delete_content onClick");
        FileListFragment2 targetFragment = ((FileListFragment2) df.getTargetFragment());

        new DeleteDirectoryAsyncTask(df.getActivity(), new File(filePath), targetFragment).execute("");
    }
}
