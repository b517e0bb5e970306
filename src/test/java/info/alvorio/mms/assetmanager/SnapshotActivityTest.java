/*
 * Drives SnapshotActivity end to end under Robolectric. An 8 by 8 PNG written to the external
 * cache dir goes in as the modelPic extra, and the test waits until the activity has shown and
 * saved the picture. It then checks the MediaStore registration and the NEW_PICTURE broadcast, and
 * walks the upload menu and dialog through to a queued row in the photo-upload provider and an
 * uploadPhoto service start. PathMediaStore is created under the "media" authority before the
 * activity starts, so the activity's insert lands there and can be inspected. A second activity,
 * built from the same intent plus a cameraPic extra, covers the camera-plus-model path.
 */
package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.MmsWebServer;

/** The snapshot screen as the viewer opens it: save, show, then queue the picture for upload. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

    /**
     * MediaStore as the API levels the app targets (up to 17) had it: a picture is registered by its
     * file path. Robolectric's media provider follows Android 10+, which refuses the path.
     */
    public static class PathMediaStore extends ContentProvider {
	/**
	 * Holds the values of the most recent insert only; each insert overwrites it, and it stays
	 * null until the first one.
	 */
	ContentValues last;

	public boolean onCreate() {
	    return true;
	}

	/**
	 * Nothing is stored: the values are kept for the test, and the answer is id 1 appended to the
	 * given uri, which the activity takes as its picture's uri.
	 */
	public Uri insert(Uri uri, ContentValues values) {
	    last = values;
	    return ContentUris.withAppendedId(uri, 1);
	}

	/**
	 * The remaining operations answer null or zero, since the test only checks what was inserted.
	 */
	public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
	    return null;
	}

	public String getType(Uri uri) {
	    return null;
	}

	public int delete(Uri uri, String s, String[] a) {
	    return 0;
	}

	public int update(Uri uri, ContentValues v, String s, String[] a) {
	    return 0;
	}
    }

    @Test
    public void savesShowsAndQueuesTheSnapshot() throws Exception {
	// The mounted state is set before initDirs2 runs, so the directory setup sees external
	// storage, and the assertion requires that setup to succeed.
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	MMSApplication app = (MMSApplication) RuntimeEnvironment.getApplication();
	assertTrue(app.initDirs2());
	// Registering this provider under the "media" authority routes the activity's MediaStore
	// insert here instead of to Robolectric's own media provider.
	PathMediaStore media = Robolectric.buildContentProvider(PathMediaStore.class).create("media").get();
	// Port 0 lets the server take a free port; its url reaches the app only through the mms.web
	// property, which must be set before the activity starts.
	MmsWebServer web = MmsWebServer.start(0);
	System.setProperty("mms.web", web.getUrl());
	// The account set through setGooglePlusAccount is what the upload item depends on, and it
	// comes back in the queued row's accountName column.
	PreferencesActivity.setGooglePlusAccount(app, "user@example.com");
	File modelPic = new File(app.getExternalCacheDir(), "model.png");
	FileOutputStream out = new FileOutputStream(modelPic);
	Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
	out.close();
	// The config extra is a JSON string with a null musicUri and an empty modelMotionList.
	Intent intent = new Intent().setClassName(app, "info.alvorio.mms.assetmanager.SnapshotActivity")
		.putExtra("modelPic", modelPic).putExtra("config", "{\"musicUri\":null,\"modelMotionList\":[]}");
	SnapshotActivity activity = Robolectric.buildActivity(SnapshotActivity.class, intent).setup().get();
	// Loading and client setup finish off the main thread: each round sleeps 50 ms and drains the
	// main looper, stopping once both the drawable and serverClient exist or after 100 rounds
	// (about 5 seconds), after which the assertions report what is missing.
	for (int i = 0; i < 100 && (activity.imageView.getDrawable() == null || activity.serverClient == null); ++i) {
	    Thread.sleep(50);
	    shadowOf(Looper.getMainLooper()).idle();
	}
	assertNotNull(activity.imageView.getDrawable());
	assertTrue(activity.isSaved());
	assertTrue(activity.outputFile.length() > 0);
	// The DATA column of the registered picture must be the saved output file's absolute path,
	// which is what PathMediaStore captures.
	assertEquals(activity.outputFile.getAbsolutePath(), media.last.getAsString(MediaStore.Images.ImageColumns.DATA));
	// get(0) expects NEW_PICTURE to be the first broadcast the app sent in this test.
	assertEquals("com.android.camera.NEW_PICTURE", shadowOf(app).getBroadcastIntents().get(0).getAction());

	// Signed in with a web session: the menu offers the upload.
	MenuBuilder menu = new MenuBuilder(activity);
	// The menu is built by hand with MenuBuilder, so both create and prepare are called before the
	// enabled state is read.
	activity.onCreateOptionsMenu(menu);
	activity.onPrepareOptionsMenu(menu);
	assertTrue(menu.findItem(SnapshotActivity.MENU_UPLOAD).isEnabled());
	activity.onOptionsItemSelected(menu.findItem(SnapshotActivity.MENU_UPLOAD));
	// Idling commits the dialog fragment's transaction so findFragmentByTag("upload") can find it.
	shadowOf(Looper.getMainLooper()).idle();
	UploadPictureDialog dialog = (UploadPictureDialog) activity.getSupportFragmentManager().findFragmentByTag("upload");
	// The text typed here must come back in the queued row's description column.
	dialog.descriptionEdit.setText("my picture");
	((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	// Lets the positive button's work finish on the main looper before the provider is queried.
	shadowOf(Looper.getMainLooper()).idle();
	Cursor c = app.getContentResolver().query(MMSConfigProvider.PHOTO_UPLOAD_URI, null, null, null, null);
	// moveToFirst fails on an empty cursor, so this asserts that at least one upload row was
	// queued.
	assertTrue(c.moveToFirst());
	assertEquals("my picture", c.getString(c.getColumnIndexOrThrow("description")));
	assertEquals(activity.imageUri.toString(), c.getString(c.getColumnIndexOrThrow("uri")));
	assertEquals("user@example.com", c.getString(c.getColumnIndexOrThrow("accountName")));
	c.close();
	// Robolectric only records the service start; its cmd extra names the upload command.
	assertEquals("uploadPhoto", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
	web.stop();

	// A camera picture of the model picture's own size and orientation lies under the model.
	activity = Robolectric.buildActivity(SnapshotActivity.class, new Intent(intent).putExtra("cameraPic", modelPic)).setup().get();
	// The second activity is waited on for its drawable only, as the upload client is not used
	// again.
	for (int i = 0; i < 100 && activity.imageView.getDrawable() == null; ++i) {
	    Thread.sleep(50);
	    shadowOf(Looper.getMainLooper()).idle();
	}
	assertNotNull(activity.imageView.getDrawable());
	assertTrue(activity.outputFile.length() > 0);
    }
}
