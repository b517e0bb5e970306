/*
 * Deletes a directory tree on a background thread while a progress dialog is shown, then asks the
 * owning file list to reload. onPreExecute creates and shows the dialog on the UI thread.
 * doInBackground deletes depth-first through deleteRecursively. onPostExecute then reloads the
 * list and dismisses the dialog, which relies on onPreExecute having set the dialog field first.
 */
package info.alvorio.mms.assetmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteDirectoryAsyncTask extends AsyncTask<String, Object, Long> {

    private static final Logger LOGGER = Logger.getLogger(DeleteDirectoryAsyncTask.class.getName());
    Context context;
    File directory;
    ProgressDialog progressDialog;
    FileListFragment2 callback;

    public DeleteDirectoryAsyncTask(Context context, File directory, FileListFragment2 callback) {
        LOGGER.info("DeleteDirectoryAsyncTask()");
        this.context = context;
        this.directory = directory;
        this.callback = callback;
    }

    /**
     * Children go before their parent, so each directory is already emptied when it is itself
     * deleted.
     */
    private void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        FileUtils.deleteFile(dir);
    }

    /**
     * Any exception stops the walk partway and is logged, and the task still completes with a null
     * result.
     */
    protected Long deleteInBackground(String... names) {
        try {
            deleteRecursively(directory);
        } catch (Exception ex) {
            Logger.getLogger(ExtractArchiveTask.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Runs on the UI thread through onPostExecute, so reloadList may touch views.
     */
    protected void onDeleteFinished(Long result) {
        super.onPostExecute(result);
        callback.reloadList();
        progressDialog.dismiss();
    }

    @Override
    protected Long doInBackground(String... args) {
        return deleteInBackground(args);
    }

    @Override
    protected void onPostExecute(Long result) {
        onDeleteFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.wait_message));
        progressDialog.setMessage("Loading data....");
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * Expects values[0] to be an Integer progress from 0 to 100, matching setMax, and values[1] to
     * be the message String.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        progressDialog.setProgress((Integer) values[0]);
        progressDialog.setMessage((String) values[1]);
    }
}
