/*
 * Confirms and starts the install of a .zip handed over by a VIEW intent: storage is checked
 * first, the content view gets a closing click listener, and a dialog naming the file's last path
 * segment wires OK to InstallZipListener and Cancel to FinishInstallerListener.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Opened by a VIEW intent on a .zip file: asks whether to install it, then extracts it into the
 * local folder with ExtractArchiveTask. Cancel, or a tap on the screen afterwards, closes it.
 */
public class ZipInstaller extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the check fails, the method returns before any layout is set.
        if (!StorageChecker.checkExternalStorage(this, true)) {
            return;
        }
        setContentView(R.layout.zip_installer);
        findViewById(android.R.id.content).setOnClickListener(new CloseInstallerListener(this));
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.install_zip_file_dialog_title));
        builder.setMessage(getString(R.string.install_zip_file_dialog_message, uri.getLastPathSegment()));
        builder.setPositiveButton(android.R.string.ok, new InstallZipListener(this, uri));
        builder.setNegativeButton(android.R.string.cancel, new FinishInstallerListener(this));
        // Not cancelable, so back cannot dismiss the dialog without an answer.
        builder.setCancelable(false);
        builder.show();
    }
}
