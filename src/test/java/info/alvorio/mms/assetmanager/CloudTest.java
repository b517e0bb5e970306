/*
 * Exercises the app's cloud features end to end under Robolectric: uploading a project or a zipped
 * folder to Drive, downloading a shared Drive product, queuing photos and sending them to the MMS
 * web server, and routing deep links to the screens that fetch a project's products. Each test
 * starts fresh local Drive and web servers and publishes their URLs as system properties before
 * any screen is built. It also registers a Google account with the shadow AccountManager and
 * selects it in preferences. Background work is awaited with runUntil, which pumps the main looper
 * until a condition holds, and results are checked on the server side (stored files, permissions,
 * received photos) as well as in the UI.
 */
package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import info.alvorio.mms.billingmanager.StorageContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import standin.DriveServer;
import standin.MmsWebServer;

/** Drive import and uploads, MMS web uploads, sharing and deep links against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * Used three ways: as the device account, as the preference choice, and as the account the web
	 * server records for each photo.
	 */
	static final String ACCOUNT = "user@example.com";
	static final String SCENE = "{\"musicUri\":\"file:///sdcard/song.mp3\",\"modelMotionList\":["
			+ "{\"modelUri\":\"content://info.alvorio.mms.storage/archive/mms1/girl.pmd\",\"motionUri\":\"file:///x.vmd\"},"
			+ "{\"modelUri\":\"file:///outside.pmd\"}]}";

	/**
	 * Set up again for every test; both servers are stopped in tearDown.
	 */
	MMSApplication app;
	DriveServer drive;
	MmsWebServer web;

	@Before
	public void setUp() throws Exception {
		// External storage must report mounted before initDirs2, which the test requires to
		// succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (MMSApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.initDirs2());
		// Port 0 lets each server take any free port; getUrl then reports the one actually bound.
		drive = DriveServer.start(0);
		web = MmsWebServer.start(0);
		// Publishes the servers' addresses under these property names before any screen or service
		// is built in a test.
		System.setProperty("drive.server", drive.getUrl());
		System.setProperty("mms.web", web.getUrl());
		// The account has to exist on the device; the auth-error test instead points the Drive
		// preference at an account never added here.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		// Both preferences are filled so uploads skip the account choosers; the folder test clears
		// them to get the choosers.
		PreferencesActivity.setGooglePlusAccount(app, ACCOUNT);
		PreferencesActivity.setGoogleAccount(app, ACCOUNT);
	}

	@After
	public void tearDown() {
		drive.stop();
		web.stop();
	}

	/** Runs the main looper until the condition holds (tasks run on background threads). */
	static void runUntil(Callable<Boolean> done) throws Exception {
		// 20-second deadline. The condition is checked before the first idle, so a condition that
		// already holds returns without pumping the looper.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs callbacks posted to the main thread, such as task results. The sleep gives
			// background threads time to progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Returns the newest alert's message text, or null when no alert exists yet or it has no
	 * message view.
	 */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// an upload's progress dialog has no message view
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	@Test
	public void projectUploadKeepsStoredPartsSharesItAndReturnsTheFileId() throws Exception {
		// The project JSON and its Drive title travel as extras; the screen uploads without
		// further input because setUp chose an account.
		Intent intent = new Intent(app, GoogleDriveUploadConfigActivity.class)
				.putExtra("config", SCENE).putExtra("name", "my stage");
		final GoogleDriveUploadConfigActivity a = Robolectric.buildActivity(GoogleDriveUploadConfigActivity.class, intent)
				.setup().get();
		// The screen finishes itself once the upload and sharing are done.
		runUntil(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The fileId in the result intent is the key of the file stored on the Drive server.
		DriveServer.DriveFile file = drive.getFile(shadowOf(a).getResultIntent().getStringExtra("fileId"));
		assertEquals("my stage", file.title);
		assertEquals("application/x-mms-playerconfig", file.mimeType);
		// An "anyone:reader" permission means the file was shared by link.
		assertTrue(file.permissions.contains("anyone:reader"));
		JSONObject uploaded = new JSONObject(new String(file.content, "UTF-8"));
		assertEquals("", uploaded.getString("musicUri"));
		assertEquals(1, uploaded.getJSONArray("modelMotionList").length());
		assertEquals("", uploaded.getJSONArray("modelMotionList").getJSONObject(0).getString("motionUri"));
	}

	@Test
	public void driveAuthErrorForAnAccountGoneFromTheDeviceShowsTheUploadFailure() throws Exception {
		// Names an account that was never added to the AccountManager.
		PreferencesActivity.setGoogleAccount(app, "gone@example.com");
		Intent intent = new Intent(app, GoogleDriveUploadConfigActivity.class)
				.putExtra("config", SCENE).putExtra("name", "my stage");
		Robolectric.buildActivity(GoogleDriveUploadConfigActivity.class, intent).setup();
		// Progress dialogs give null here, so the wait ends only at the dialog that has a message.
		runUntil(() -> dialogMessage() != null);
		assertEquals(app.getString(R.string.upload_failed), dialogMessage());
	}
	@Test
	public void folderUploadZipsItSharesItAndOffersTheShareDialog() throws Exception {
		// A folder under the app's local directory with one nested file and one hidden file.
		java.io.File folder = new java.io.File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local/pack");
		new java.io.File(folder, "sub").mkdirs();
		java.nio.file.Files.write(new java.io.File(folder, "sub/a.txt").toPath(), "hello".getBytes("UTF-8"));
		// The hidden file is expected to be left out of the zip, as checked further down.
		java.nio.file.Files.write(new java.io.File(folder, ".hidden").toPath(), "x".getBytes("UTF-8"));
		// Signed out with no Drive account: the Drive chooser (1), then the sign-in chooser (0), each once.
		PreferencesActivity.setGooglePlusAccount(app, "");
		PreferencesActivity.setGoogleAccount(app, "");
		Intent intent = new Intent(app, GoogleDriveUploadProductActivity.class).putExtra("fileName", folder.getPath());
		GoogleDriveUploadProductActivity a = Robolectric.buildActivity(GoogleDriveUploadProductActivity.class, intent).setup().get();
		// Runs with code 1 and then 0. Each pass pumps the looper, takes the next chooser, checks
		// its request code and answers it with ACCOUNT.
		for (int code = 1; code >= 0; code--) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(code, chooser.requestCode);
			shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Both accounts are now known, so no third chooser appears.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// The only dialog shown is the product name dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ProductNameDialogFragment name = (ProductNameDialogFragment) a.getSupportFragmentManager().findFragmentByTag("inputNameDialog");
		// The suggested name is the folder's last path segment.
		assertEquals("pack", name.nameInput.getText().toString());
		name.nameInput.setText("My pack");
		// Checking share leads to the ConfirmShareDialog before the upload.
		name.shareCheckBox.setChecked(true);
		((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ConfirmShareDialogFragment confirm = (ConfirmShareDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ConfirmShareDialog");
		((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The share dialog appears after the upload completes; the result intent already carries
		// the fileId then.
		runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
		DriveServer.DriveFile file = drive.getFile(shadowOf(a).getResultIntent().getStringExtra("fileId"));
		assertEquals("My pack", file.title);
		assertEquals("application/zip", file.mimeType);
		assertTrue(file.permissions.contains("anyone:reader"));
		// Only sub/a.txt is stored: no directory entry and no .hidden file.
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(file.content));
		assertEquals("sub/a.txt", zip.getNextEntry().getName());
		assertEquals(null, zip.getNextEntry());
		// The share dialog's "other app" choice sends the file's Drive link and closes the screen.
		AlertDialog share = (AlertDialog) ((ShareDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareDialog")).getDialog();
		// Position 1 is the "other app" choice; the item is selected first and then confirmed with
		// OK.
		share.getListView().performItemClick(null, 1, 1);
		share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// endsWith because the sent text may have text in front of the link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://docs.google.com/file/d/" + file.id + "/edit?usp=sharing"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void driveProductLinkIsDownloadedAndInstalled() throws Exception {
		// Builds a one-entry zip holding 2000 zero bytes as the shared product.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
		zip.putNextEntry(new java.util.zip.ZipEntry("girl.pmd"));
		zip.write(new byte[2000]);
		zip.close();
		// Gives the external storage directory 100000 blocks in each StatFs figure, so space
		// queries made during the download see room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		String id = drive.addFile("Shared pack", "application/zip", null, bytes.toByteArray(), false);
		// The shared link, as another app opens it, reaches the Drive import through the deep-link screen.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/file/d/" + id + "/edit?usp=sharing"));
		// The app's manifest routes this docs link to ParseDeepLinkActivity.
		assertEquals(ParseDeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Intent intent = shadowOf(Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get()).getNextStartedActivity();
		assertEquals(GoogleDriveDownloadActivity.class.getName(), intent.getComponent().getClassName());
		// The link passed on is cut down to ".../file/d/<id>", with "/edit?usp=sharing" removed.
		assertEquals("https://docs.google.com/file/d/" + id, intent.getDataString());
		GoogleDriveDownloadActivity a = Robolectric.buildActivity(GoogleDriveDownloadActivity.class, intent).setup().get();
		runUntil(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The package is saved as "gd_<id>.1.mmsprd" with exactly the zip's size, and its product
		// row uses "gd_<id>" with the Drive title as name.
		assertEquals(bytes.size(), new java.io.File(app.getProductDir(), "gd_" + id + ".1.mmsprd").length());
		Cursor c = app.getContentResolver().query(StorageContract.productUri, new String[] { "name" }, "productId = ?",
				new String[] { "gd_" + id }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Shared pack", c.getString(0));
		c.close();
	}

	/**
	 * Writes a 7-byte image file, queues a row carrying its file URI, the description, SCENE and
	 * ACCOUNT, and returns the id parsed from the inserted row's URI.
	 */
	long queuePhoto(String description) throws Exception {
		java.io.File png = new java.io.File(app.getExternalCacheDir(), "snapshot.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		ContentValues v = new ContentValues();
		v.put("uri", Uri.fromFile(png).toString());
		v.put("description", description);
		v.put("config", SCENE);
		v.put("accountName", ACCOUNT);
		return ContentUris.parseId(app.getContentResolver().insert(MMSConfigProvider.PHOTO_UPLOAD_URI, v));
	}

	/**
	 * Counts every queued row, whatever its account.
	 */
	int queueSize() {
		Cursor c = app.getContentResolver().query(MMSConfigProvider.PHOTO_UPLOAD_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void uploadScreenListsTheQueueAndItsUploadMenuSendsEachPhotoToTheWeb() throws Exception {
		queuePhoto("at the park");
		MMSWebUploadActivity a = Robolectric.buildActivity(MMSWebUploadActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The list fragment sits in android.R.id.content; the wait lasts until its adapter shows
		// the one queued photo.
		AssetListFragment3 list = (AssetListFragment3) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		runUntil(() -> list.getListAdapter().getCount() == 1);
		// A MenuBuilder lets the test fill the options menu and select item 6 directly, without a
		// toolbar.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(6));
		Intent cmd = shadowOf(a).getNextStartedService();
		assertEquals(MMSWebConnectService.class.getName(), cmd.getComponent().getClassName());
		// onHandleIntent is called on the test thread, so the upload is finished before the
		// assertions run.
		Robolectric.buildService(MMSWebConnectService.class, cmd).create().get().onHandleIntent(cmd);
		assertEquals(1, web.getPhotos().size());
		MmsWebServer.Photo photo = web.getPhotos().get(0);
		assertEquals(ACCOUNT, photo.account);
		assertEquals("at the park", photo.description);
		assertEquals(SCENE, photo.config);
		// The photo reaches the server with all 7 bytes written by queuePhoto.
		assertEquals(7, photo.image.length);
		// A photo that was sent is removed from the queue.
		assertEquals(0, queueSize());
	}

	@Test
	public void refusedLoginKeepsThePhotoQueuedAndShowsTheUploadError() throws Exception {
		queuePhoto("refused");
		// The web server now rejects this account's login.
		web.refuseLogin(ACCOUNT);
		// The same "uploadPhoto" command is sent straight to the service, without the upload
		// screen.
		Intent cmd = new Intent(app, MMSWebConnectService.class).putExtra("cmd", "uploadPhoto");
		Robolectric.buildService(MMSWebConnectService.class, cmd).create().get().onHandleIntent(cmd);
		assertTrue(web.getPhotos().isEmpty());
		// A failed login leaves the photo queued for a later attempt.
		assertEquals(1, queueSize());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure is reported through the upload notification's text.
		assertEquals("Upload error.", shadowOf(nm).getNotification(MMSApplication.UPLOAD_NOTIFICATION_ID).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void projectLinkInstallsItsProductsOneByOneThenOpensTheViewer() throws Exception {
		// One product from archive "mms1" and one from "gd_abc", so two downloads are expected.
		String scene = "{\"musicUri\":\"\",\"modelMotionList\":[{\"modelUri\":\"content://info.alvorio.mms.storage/archive/mms1/girl.pmd\","
				+ "\"motionUri\":\"content://info.alvorio.mms.storage/archive/gd_abc/dance.vmd\"}]}";
		ActivityController<ParseDeepLinkActivity> c = Robolectric.buildActivity(ParseDeepLinkActivity.class,
				new Intent(app, ParseDeepLinkActivity.class).putExtra("config", scene)).setup();
		Intent store = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MMSStoreDownloadActivity.class.getName(), store.getComponent().getClassName());
		// An "mms" product goes to the store download screen; its id is put into a docs-style URL.
		assertEquals("https://docs.google.com/file/d/mms1", store.getDataString());
		// Only one download is started at a time; the next waits for this one's result.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		shadowOf(c.get()).receiveResult(store, Activity.RESULT_OK, new Intent());
		// After each result, pausing and resuming the screen makes it start the next step.
		c.pause().resume();
		Intent fromDrive = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(GoogleDriveDownloadActivity.class.getName(), fromDrive.getComponent().getClassName());
		// The "gd_" prefix is dropped, and the product goes to the Drive download with id "abc".
		assertEquals("https://docs.google.com/file/d/abc", fromDrive.getDataString());
		shadowOf(c.get()).receiveResult(fromDrive, Activity.RESULT_OK, new Intent());
		c.pause().resume();
		Intent viewer = shadowOf(c.get()).getNextStartedActivity();
		// Once every product is installed, the viewer gets the project unchanged and the deep-link
		// screen finishes.
		assertEquals("jp.co.brisatro.mms.tinyar.MainActivity", viewer.getComponent().getClassName());
		assertEquals(scene, viewer.getStringExtra("config"));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void invalidDeepLinkShowsTheErrorAndOpensNothing() {
		ParseDeepLinkActivity a = Robolectric.buildActivity(ParseDeepLinkActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/nothing"))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A URL that is not a docs link gives the invalid-deeplink dialog and starts nothing.
		assertEquals(app.getString(R.string.invalid_deeplink_error), dialogMessage());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A project that is no JSON, given or downloaded, shows "Invalid file" and opens no viewer.
		a = Robolectric.buildActivity(ParseDeepLinkActivity.class,
				new Intent(app, ParseDeepLinkActivity.class).putExtra("config", "not json")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment"));
		assertNull(shadowOf(a).getNextStartedActivity());
		// The screen stays open so the error dialog remains visible.
		assertFalse(a.isFinishing());
		// A "gd_def" model sends the screen to the Drive download first; its result then brings
		// back an invalid project.
		ActivityController<ParseDeepLinkActivity> c = Robolectric.buildActivity(ParseDeepLinkActivity.class,
				new Intent(app, ParseDeepLinkActivity.class).putExtra("config", "{\"musicUri\":\"\",\"modelMotionList\":"
						+ "[{\"modelUri\":\"content://info.alvorio.mms.storage/archive/gd_def/girl.pmd\"}]}")).setup();
		Intent fromDrive = shadowOf(c.get()).getNextStartedActivity();
		shadowOf(c.get()).receiveResult(fromDrive, Activity.RESULT_OK, new Intent().putExtra("config", "not json"));
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Project JSON returned from the download is checked the same way as a given project.
		assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment"));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void screensStartedWithNothingToOpenCancel() {
		// Each screen gets an intent with no config or data; only create runs, and that alone must
		// finish it.
		Activity[] screens = {
				Robolectric.buildActivity(GoogleDriveUploadConfigActivity.class, new Intent(app, GoogleDriveUploadConfigActivity.class)).create().get(),
				Robolectric.buildActivity(GoogleDriveDownloadActivity.class, new Intent(app, GoogleDriveDownloadActivity.class)).create().get(),
				Robolectric.buildActivity(MMSStoreDownloadActivity.class, new Intent(app, MMSStoreDownloadActivity.class)).create().get() };
		for (Activity a : screens) {
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
	}
}
