/*
 * Starts saving the snapshot on a background thread as soon as the screen is created, while the
 * action bar progress shows how far it got. postProgress and the shared handler bring that
 * thread's updates onto the UI thread, and imageUri marks the picture as saved. Sign-in runs
 * AccountLoader on its own thread, and the upload menu item stays disabled until both the saved
 * picture and serverClient exist.
 */
package info.alvorio.mms.assetmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.common.api.GoogleApiClient;

import app.server.ServerClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Shows a snapshot of the viewer: SaveSnapshotThread composes the model picture ("modelPic") over
 * the optional camera picture ("cameraPic"), saves it as a PNG in Pictures and registers it. Once
 * saved and signed in to the web service, the menu offers the upload of the picture with its
 * scene ("config").
 */
public class SnapshotActivity extends SherlockFragmentActivity implements SignInListener {

    static final Logger logger = Logger.getLogger(SnapshotActivity.class.getName());

    static final int MENU_UPLOAD = 1;

    Handler handler;
    ServerClient serverClient;
    String config;
    AuthManager apiHelper;
    File outputFile;
    Bitmap snapshotBitmap;
    Uri imageUri;
    ImageView imageView;
    SoundPlayer soundPlayer;

    /** Plays the system sound effects of the snapshot screen. */
    static class SoundPlayer {
        final AudioManager audioManager;

        SoundPlayer(Context context) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        void play(int effect) {
            audioManager.playSoundEffect(effect);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so runnables posted through it run there.
        handler = new Handler();
        soundPlayer = new SoundPlayer(this);
        config = getIntent().getStringExtra("config");
        imageView = new ImageView(this);
        imageView.setOnClickListener(new SnapshotClickListener(this));
        setContentView(imageView);
        setSupportProgressBarVisibility(true);
        apiHelper = AuthManager.create(this, AuthScopes.DEFAULT);
        // Started last, once all the fields above are set.
        new SaveSnapshotThread(this).start();
    }

    /** Signed in: opens the web service session, then the menu offers the upload. */
    @Override
    public void onSignedIn(GoogleApiClient client) {
        // Runs off the UI thread, so opening the web service session can block without freezing
        // the screen.
        new Thread(new AccountLoader(this, client)).start();
    }

    File createOutputFile() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MMS");
        // Creates the MMS folder under public Pictures when it is missing; a folder that can't be
        // created aborts with IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The US locale keeps the digits ASCII; the name is the timestamp to the second, so two
        // snapshots in the same second share it.
        return new File(dir, "mms_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
    }

    /** Progress 0 to 100, shown on the UI thread. */
    void postProgress(int progress) {
        // Scales 0 to 100 onto the window's progress range, multiplying before dividing so integer
        // division keeps precision, e.g. 50 gives half the span.
        handler.post(new SetProgressRunnable(this, progress * (Window.PROGRESS_END - Window.PROGRESS_START) / 100));
    }

    boolean isSaved() {
        // imageUri stays null until the saved picture is registered.
        return imageUri != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, R.string.upload_picture_to_mmsweb_title);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Evaluated each time the menu is shown, so the item becomes enabled as soon as both
        // conditions hold.
        menu.findItem(MENU_UPLOAD).setEnabled(isSaved() && serverClient != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_UPLOAD) {
            UploadPictureDialog.newInstance().show(getSupportFragmentManager(), "upload");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
