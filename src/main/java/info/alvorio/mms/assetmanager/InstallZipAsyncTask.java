/*
 * Extracts a zip archive named by a file URI into a per-archive folder under
 * info.alvorio.mms/local on external storage, showing a horizontal progress dialog while it works.
 * onPreExecute builds the dialog on the UI thread, and doInBackground extracts the archive while
 * reporting percent and message pairs through publishProgress. onProgressUpdate applies those
 * pairs to the dialog. doneFlag carries the outcome to onPostExecute, which dismisses the dialog
 * and shows a failure toast unless extraction finished. A failed or cancelled run deletes its
 * partly written folder.
 */
package info.alvorio.mms.assetmanager;

import android.app.ProgressDialog;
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

public class InstallZipAsyncTask extends AsyncTask<String, Object, Long> {

    Context context;
    /**
     * Opened by openZipFile inside doInBackground and closed in that method's finally block.
     */
    ZipFile zipFile;
    ProgressDialog pd;
    Uri uri;
    private final static Logger logger = Logger.getLogger(InstallZipAsyncTask.class.getName());
    File contentDir;
    // Set once every entry is extracted; a failure or cancel leaves it false.
    boolean doneFlag;
    
    public InstallZipAsyncTask(Context context, Uri uri) {
        super();
        this.context = context;
        this.uri = uri;
        // The target root is in shared external storage, and the constructor creates it on the
        // caller's thread.
        contentDir = new File(Environment.getExternalStorageDirectory(),
                "info.alvorio.mms/local");
        contentDir.mkdirs();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setTitle(context.getString(R.string.wait_message));
        pd.setMessage("Loading data....");
        pd.setCancelable(true);
        // Progress is a percentage: 10 while opening, 20 before extraction, 30 to 99 across the
        // entries and 100 when done.
        pd.setMax(100);
        pd.setProgress(0);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.show();
    }

    @Override
    protected Long doInBackground(String... params) {
        byte[] buf = new byte[16 * 1024];
        OutputStream stream = null;
        InputStream is = null;
        File archiveDir = null;
        try {
            // A .nomedia file in the parent folder keeps the media scanner out of the extracted
            // files; an existing file is left as it is.
            final File nomedia = new File(Environment.getExternalStorageDirectory(),
                    "info.alvorio.mms/.nomedia");
            nomedia.createNewFile();
            publishProgress(10, context.getString(R.string.open_archive_message, uri));
            // Only file: URIs are opened. For any other scheme zipFile stays null, getEntries
            // below throws, and the catch leaves doneFlag false, so the folder is removed and the
            // failure toast appears.
            openZipFile(); //ヘッダを読み取る(zipfileとしてオープンする)
            publishProgress(20, context.getString(R.string.extract_archive_message, uri));
            //ファイルを展開する
            archiveDir = new File(contentDir, uri.getLastPathSegment());
            if(archiveDir.exists()) {
                deleteDir(archiveDir);
            }
            archiveDir.mkdirs();
            final Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            // This first pass only counts file entries, so that the second pass can scale its
            // progress.
            int entryCount = 0;
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                } else {
                    entryCount++;
                }
            }
            int currentEntry = 0;
            final Enumeration<ZipArchiveEntry> entries2 = zipFile.getEntries();
            while (entries2.hasMoreElements()) {
                ZipArchiveEntry entry = entries2.nextElement();
                if (entry.isDirectory()) {
                    continue;
                } else {
                    // Maps the entries onto 30 to 99: with 10 entries, entry 0 shows 30, entry 5
                    // shows 65 and entry 9 shows 93. When the archive has no file entries this
                    // line never runs, so a zero count is never a divisor.
                    final Integer progress = new Integer(currentEntry * 70 / entryCount + 30);
                    publishProgress(progress,
                            context.getString(R.string.extract_file_message, entry.getName()));
                    // The entry name may contain subfolders or ..; the check below appends a
                    // separator to the prefix so that a sibling such as maps.zip2 does not pass as
                    // lying inside maps.zip.
                    final File contentFile = new File(archiveDir, entry.getName());
                    // reject entries that would escape the archive directory
                    if (!contentFile.getCanonicalPath().
                            startsWith(archiveDir.getCanonicalPath() + File.separator)) {
                        // Throwing here lands in the catch, so the run counts as failed and the
                        // folder is deleted.
                        throw new IOException("Invalid entry name:" + entry.getName());
                    }
                    // Creates the intermediate folders for nested entry names, because directory
                    // entries were skipped.
                    contentFile.getParentFile().mkdirs();
                    stream = new FileOutputStream(contentFile);
                    is = zipFile.getInputStream(entry);
                    for (;;) {
                        final int len = is.read(buf);
                        if (len < 0) {
                            break;
                        } else {
                            stream.write(buf, 0, len);
                        }
                        // Cancellation is checked after each buffer write; returning here still
                        // runs the finally block, and with doneFlag false the partial folder is
                        // deleted.
                        if(isCancelled()) {
                            return null;
                        }
                    }
                    is.close();
                    is = null;
                    stream.close();
                    // Set to null so that the finally block does not close this stream again.
                    stream = null;
                    currentEntry++;
                }
            }
            publishProgress(100, "Done.");
            doneFlag = true;
        } catch (Exception ex) {
            Logger.getLogger(InstallZipAsyncTask.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(InstallZipAsyncTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(InstallZipAsyncTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // closeQuietly accepts null, which covers a run where openZipFile never set zipFile.
            ZipFile.closeQuietly(zipFile);
            if(doneFlag == false) {
                if(archiveDir != null) {
                    deleteDir(archiveDir);
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // values must be an Integer percent followed by a String message, the order every
        // publishProgress call here uses.
        pd.setProgress((Integer) values[0]);
        pd.setMessage((String) values[1]);
    }
    
    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        pd.dismiss();
        if (!doneFlag) {
            Toast.makeText(context, R.string.extract_failed, Toast.LENGTH_LONG).show();
        }
    }
    
    private void openZipFile() throws IOException {
        if (uri.getScheme().equals("file")) {
            final File file = new File(uri.getPath());
            zipFile = new ZipFile(file, "MS932");
        }
    }

    
    /**
     * Deletes the children first because File.delete fails on a non-empty directory.
     */
    private void deleteDir(File file){
        if(file.isDirectory()) {
            for(File child : file.listFiles()) {
                deleteDir(child);
            }
        }
        file.delete();
    }
}
