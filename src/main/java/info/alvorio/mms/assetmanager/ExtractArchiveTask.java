/*
 * Unzips an archive on a background thread while a progress dialog shows (percent, message) pairs.
 * onPreExecute opens the dialog. doInBackground clears the target folder, counts the file entries
 * and copies each one. It then registers the archive with the provider and sets completed.
 * onProgressUpdate shows each pair, and onPostExecute closes the dialog and reports failure.
 * Errors are logged and never rethrown; if the task fails or is cancelled, its folder is deleted.
 */
package info.alvorio.mms.assetmanager;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Extracts a file: archive into info.alvorio.mms/local/<last path segment> on external
 * storage, reporting percent and message pairs to a progress dialog.
 */
public class ExtractArchiveTask extends AsyncTask<String, Object, Long> {

    private static final Logger LOG = Logger.getLogger(ExtractArchiveTask.class.getName());
    Uri archiveUri;
    File extractDir;
    Context context;
    /**
     * Set by openArchive and closed in doInBackground's finally block.
     */
    ZipFile archive;
    ProgressDialog progressDialog;
    /**
     * Set only after every entry is written and the provider insert succeeds. The finally block
     * and onPostExecute both decide success from it.
     */
    boolean completed;

    public ExtractArchiveTask(Context activity, Uri uri) {
        this.context = activity;
        this.archiveUri = uri;
        // The extraction root is created at construction, before the task runs.
        extractDir = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local");
        extractDir.mkdirs();
    }

    /**
     * Only file: URIs open an archive. Any other scheme leaves archive null, so the later
     * getEntries call throws, and the task ends not completed.
     */
    private void openArchive() throws IOException {
        String scheme = archiveUri.getScheme();

        if (scheme.equals("file")) {
            File file = new File(archiveUri.getPath());
            archive = new ZipFile(file, "MS932");
        }
    }

    /**
     * Deletes depth-first, so each directory is emptied before it is passed to
     * FileUtils.deleteFile.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        FileUtils.deleteFile(fileOrDirectory);
    }

    /**
     * Returns null on every path; callers learn the outcome from completed.
     */
    @Override
    protected Long doInBackground(String... params) {
        File destDir = null;
        OutputStream fos = null;
        InputStream is = null;

        try {
            // A .nomedia file tells the media scanner to skip the app folder. createNewFile leaves
            // an existing marker alone.
            File nomedia = new File(Environment.getExternalStorageDirectory(),
                    "info.alvorio.mms/.nomedia");
            nomedia.createNewFile();

            // open archive.
            publishProgress(10, context.getString(R.string.open_archive_message, archiveUri));
            openArchive();
            // extract archive.
            publishProgress(20, context.getString(R.string.extract_archive_message, archiveUri));
            destDir = new File(extractDir, archiveUri.getLastPathSegment());
            if (destDir.exists()) {
                deleteRecursive(destDir);
            }
            destDir.mkdirs();
            
            // count number of files.
            int nfiles = 0;
            Enumeration<ZipArchiveEntry> entries = archive.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry ze = entries.nextElement();
                if (!ze.isDirectory()) {
                    nfiles++;
                }
            }

            int i = 0;
            entries = archive.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry ze = entries.nextElement();
                if (!ze.isDirectory()) {
                    // Integer arithmetic: with 4 files, the second file (i=1) shows 30 + 70/4 =
                    // 47. Progress never reaches 100 until "Done.". The division runs only for
                    // file entries, so nfiles is at least 1 whenever it is reached.
                    publishProgress((30 + 70 * i / nfiles),
                            context.getString(R.string.extract_file_message, ze.getName()));
                    File f = new File(destDir, ze.getName());

                    // entries must stay inside the extraction directory
                    if (!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid entry name:" + ze.getName());
                    }

                    f.getParentFile().mkdirs();
                    fos = new FileOutputStream(f);

                    is = archive.getInputStream(ze);
                    byte[] buf = new byte[1024 * 16];
                    int rlen = 0;
                    while (true) {
                        rlen = is.read(buf);
                        if (rlen < 0) {
                            break;
                        }

                        fos.write(buf, 0, rlen);

                        // Cancellation is checked after each 16 KiB chunk. Returning here still
                        // runs finally, which closes the streams and deletes destDir because
                        // completed is false.
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    is.close();
                    is = null;

                    fos.close();
                    // Nulling fos and is tells the finally block that nothing is left open.
                    fos = null;
                    i++;
                }
            }
            // the contents provider keeps its own copy of the entries, served as contents/<name>/<path>
            ContentValues values = new ContentValues();
            // The archive is registered only after every entry has been written.
            values.put("fileName", archiveUri.toString());
            context.getContentResolver().insert(AssetManager.CONTENT_URI_ARCHIVE, values);
            publishProgress(100, "Done.");
            completed = true;
        } catch (Exception ex) {
            Logger.getLogger(ExtractArchiveTask.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Logger.getLogger(ExtractArchiveTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(ExtractArchiveTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            ZipFile.closeQuietly(archive);

            // a failed or cancelled extraction leaves nothing behind
            if (!completed && destDir != null) {
                deleteRecursive(destDir);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (!completed) {
            Toast.makeText(context, R.string.extract_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog's max of 100 matches the percentages sent from doInBackground.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.wait_message));
        progressDialog.setMessage("Loading data....");
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        progressDialog.setProgress((Integer) values[0]);
        progressDialog.setMessage((String) values[1]);
    }
}
