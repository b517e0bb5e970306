/*
 * Drives the screens reached from the tabs under Robolectric: an installed product's file list
 * with search, readme, open and update, project picking, readme charsets, the projects and local
 * tabs, the project editor, the upload name dialog, the download error dialog and the unmount
 * receiver. Each test starts from DataLayerTest.mountStorage, and install writes a package archive
 * into the product directory and registers it through the storage provider. Lists load on
 * background threads, so waitForRows and row poll by idling the main looper and sleeping.
 * Multi-screen picks are chained by hand: receiveResult hands one screen's result code and intent
 * to the screen that asked.
 */
package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;

import info.alvorio.mms.assetmanager.common.ConfigColumns;
import info.alvorio.mms.assetmanager.common.config.Scene;
import info.alvorio.mms.billingmanager.StorageContract;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** The screens reached from the tabs: product files, readme, local files, projects, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Application returned by DataLayerTest.mountStorage, set before each test.
	 */
	MMSApplication app;

	@Before
	public void mount() throws Exception {
		app = DataLayerTest.mountStorage();
	}

	/** Installs a plain package through the storage provider, as the installer does. */
	void install(String id, Object... more) throws Exception {
		// Entries alternate name and content: a manifest at version 1, one model, one music file
		// and one config, each built for this id; more appends further name and content pairs.
		Object[] entries = { "MMSManifest.xml", DataLayerTest.manifest(1, "Pack " + id), "model/a.pmd", DataLayerTest.pmd(id),
				"music/a.mp3", DataLayerTest.MUSIC, "a.mmsconfig", DataLayerTest.scene(id) };
		List<Object> all = new ArrayList<Object>(Arrays.asList(entries));
		all.addAll(Arrays.asList(more));
		// The archive is named <id>.1.mmsprd inside the product directory.
		DataLayerTest.writeZip(new File(app.getProductDir(), id + ".1.mmsprd"), null, all.toArray());
		ContentValues v = new ContentValues();
		v.put("productId", id);
		// Registering the id through the storage provider makes the package count as installed;
		// the returned URI is not checked.
		app.getContentResolver().insert(StorageContract.productUri, v);
	}

	/** Runs the main looper until the list shows n rows (loaders query on their own threads). */
	static void waitForRows(ListFragment f, int n) throws Exception {
		// Polls up to 200 rounds of 20 ms, about 4 s, and stops only when the count equals n
		// exactly, so a list that settles on another count fails the assertion below with its
		// actual size.
		for (int i = 0; i < 200 && (f.getListAdapter() == null || f.getListAdapter().getCount() != n); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(n, f.getListAdapter().getCount());
	}

	/** The position of the row whose column holds value, once the list shows it. */
	static int row(ListFragment f, String column, String value) throws Exception {
		// Scans every row each round with the same 4 s budget; the first matching row wins, a null
		// cell never matches, and a missing column throws from getColumnIndexOrThrow.
		for (int n = 0; n < 200; n++) {
			for (int i = 0; f.getListAdapter() != null && i < f.getListAdapter().getCount(); i++) {
				Cursor c = (Cursor) f.getListAdapter().getItem(i);
				if (value.equals(c.getString(c.getColumnIndexOrThrow(column)))) {
					return i;
				}
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// No match within the budget fails with the sought value as the message.
		throw new AssertionError(value);
	}

	/**
	 * Fakes a context-menu selection: the item carries the id plus an AdapterContextMenuInfo with
	 * the tapped position, no target view and id 0, which is what onContextItemSelected reads.
	 */
	static RoboMenuItem longPress(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	static InstalledProductDetailActivity detail(Intent intent) {
		// setClass rewrites the caller's intent in place, so an intent captured from a started
		// activity is pointed at the detail screen before it is built.
		return Robolectric.buildActivity(InstalledProductDetailActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), InstalledProductDetailActivity.class)).setup().get();
	}

	static AssetListFragment assets(InstalledProductDetailActivity a) {
		// The asset list is the fragment placed in the content frame.
		return (AssetListFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static MenuBuilder menu(SherlockListFragment f) {
		MenuBuilder menu = new MenuBuilder(f.getActivity());
		// A null inflater is passed, so this only works while the fragment builds its items
		// without one.
		f.onCreateOptionsMenu(menu, null);
		return menu;
	}

	static MenuItemImpl item(MenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// A title matches only when it is a String equal to the one sought; titles are the
			// English strings the tests use.
			if (title.equals(menu.getItem(i).getTitle())) {
				return (MenuItemImpl) menu.getItem(i);
			}
		}
		// An absent title fails the test with the title as the message.
		throw new AssertionError(title);
	}

	@Test
	public void productDetailListsSearchesOpensFilesAndOffersTheUpdate() throws Exception {
		install("mms310002");
		// The stored product list reports serial 2 while the installed archive is version 1, which
		// is why the update confirmation appears later.
		PreferencesActivity.setProducts(app, "[{productId:'mms310002',serialNo:2}]");
		InstalledProductDetailActivity a = detail(new Intent().putExtra("productId", "mms310002"));
		AssetListFragment f = assets(a);
		// Three rows: the model, the music file and the config written by install.
		waitForRows(f, 3);

		((SearchView) item(menu(f), "Search").getActionView()).setQuery("Song", false);
		// Searching Song narrows the list to the music row; clearing the query brings back all
		// three.
		waitForRows(f, 1);
		((SearchView) item(menu(f), "Search").getActionView()).setQuery("", false);
		waitForRows(f, 3);

		// Readme starts ReadmeActivity with the product id as an extra.
		item(menu(f), "Readme").invoke();
		Intent readme = shadowOf(a).getNextStartedActivity();
		assertEquals(ReadmeActivity.class.getName(), readme.getComponent().getClassName());
		assertEquals("mms310002", readme.getStringExtra("productId"));

		// Tapping the model row A hands its archive URI to the external viewer and finishes the
		// detail screen.
		f.onListItemClick(f.getListView(), null, row(f, "name", "A"), 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("jp.co.brisatro.mms.tinyar.MainActivity", view.getComponent().getClassName());
		assertEquals(Uri.parse("content://info.alvorio.mms.storage/archive/mms310002/model/a.pmd"), view.getData());
		assertTrue(a.isFinishing());

		// Confirming the update starts the store download for the same product, addressed by its
		// drive file URI.
		DialogFragment update = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("confirmUpdateProduct");
		((AlertDialog) update.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(MMSStoreDownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(Uri.parse("https://docs.google.com/file/d/mms310002"), download.getData());
	}

	@Test
	public void pickerReturnsAProjectSavedFromTheProductAndExternalAsksTheProjectsTab() throws Exception {
		install("mms310003");
		// The mmsconfig type limits the list to config entries, so only one row shows.
		InstalledProductDetailActivity a = detail(new Intent().putExtra("productId", "mms310003").putExtra("type", "mmsconfig"));
		AssetListFragment f = assets(a);
		waitForRows(f, 1);
		// Picking the config stores it as a project and returns both its JSON and the new
		// project's URI.
		f.onListItemClick(f.getListView(), null, 0, 0);
		assertTrue(a.isFinishing());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(DataLayerTest.scene("mms310003"), result.getStringExtra("config"));
		Cursor c = app.getContentResolver().query(result.getData(), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("tinyar2", c.getString(c.getColumnIndexOrThrow("config_name")));
		// Scenes are compared after parsing, so the JSON formatting of the stored data does not
		// matter.
		assertEquals(new Scene(new JSONObject(DataLayerTest.scene("mms310003"))),
				new Scene(new JSONObject(c.getString(c.getColumnIndexOrThrow("config_data")))));
		c.close();

		// Without a product id, the External item asks the tab screen for a project of the
		// mmsconfig item type, and the project URI it returns is passed through unchanged.
		a = detail(new Intent().putExtra("type", "mmsconfig"));
		f = assets(a);
		item(menu(f), "External").invoke();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MMSTabActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("vnd.android.cursor.item/info.alvorio.mms.mmsconfig", pick.getType());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://info.alvorio.mms.mmsconfig/configs/1")));
		assertEquals(Uri.parse("content://info.alvorio.mms.mmsconfig/configs/1"), shadowOf(a).getResultIntent().getData());
	}

	@Test
	public void readmeShowsTheDescriptionThenATextEntryInItsOwnCharset() throws Exception {
		// The same line repeated twenty times; it is stored as Shift_JIS bytes and must read back
		// unchanged, so the screen has to decode with that charset rather than the default.
		String text = "";
		for (int i = 0; i < 20; i++) {
			text += "このモデルは自由に使ってください。改変は禁止です。\n";
		}
		// Extra entries: a Shift_JIS readme, a text file with an upper-case extension, and a
		// directory entry whose name ends in .txt/.
		install("mms310004", "readme.txt", text.getBytes("Shift_JIS"), "notes.TXT", "plain", "dir.txt/", "");
		ReadmeActivity a = Robolectric.buildActivity(ReadmeActivity.class,
				new Intent(app, ReadmeActivity.class).putExtra("productId", "mms310004")).setup().get();
		Spinner spinner = (Spinner) a.findViewById(R.id.spinner);
		// Three choices: the description plus the two text files; the directory entry is not
		// listed.
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("description", spinner.getAdapter().getItem(0));
		assertEquals("Desc", shadowOf(a.webView).getLastLoadDataWithBaseURL().data);
		// Selecting position 1 loads the readme text.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		assertEquals(text, shadowOf(a.webView).getLastLoadDataWithBaseURL().data);
	}

	static File file(File dir, String path) throws Exception {
		// Creates parent folders and an empty file; an existing file is truncated.
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		new FileOutputStream(f).close();
		return f;
	}

	static Set<String> items(ListAdapter adapter) {
		// Collects item labels into a set, so duplicates collapse and order is ignored.
		Set<String> items = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add((String) adapter.getItem(i));
		}
		return items;
	}

	@Test
	public void projectsTabOpensUploadsSharesAndDeletesAProject() throws Exception {
		// A Google+ account is stored first; the upload below proceeds with no sign-in step.
		PreferencesActivity.setGooglePlusAccount(app, "user@example.com");
		ContentValues v = new ContentValues();
		v.put("config_name", "p1");
		v.put("config_data", DataLayerTest.scene("mms310005"));
		// The id in the inserted URI is the list row id passed to the click below.
		Uri p1 = app.getContentResolver().insert(ConfigColumns.CONTENT_URI, v);
		MMSTabActivity a = MMSTabActivityTest.launch();
		a.tabHost.setCurrentTabByTag("projects");
		ShadowLooper.idleMainLooper();
		ConfigListFragment f = (ConfigListFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		int pos = row(f, "config_name", "p1");
		// Clears activities started during launch so the next reads see only those caused by the
		// clicks.
		shadowOf(a).clearNextStartedActivities();

		// Opening a project starts ParseDeepLinkActivity with the project URI and its config JSON.
		f.onListItemClick(f.getListView(), null, pos, ContentUris.parseId(p1));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ParseDeepLinkActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(p1, open.getData());
		assertEquals(DataLayerTest.scene("mms310005"), open.getStringExtra("config"));

		// Upload starts the drive upload for a result, with the project name as an extra.
		f.onContextItemSelected(longPress(R.string.upload_asset, pos));
		Intent upload = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(GoogleDriveUploadConfigActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("p1", upload.getStringExtra("name"));
		shadowOf(a).receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("fileId", "abc"));
		Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("#TinyAR2 https://docs.google.com/file/d/abc/edit?usp=sharing", share.getStringExtra(Intent.EXTRA_TEXT).toString());

		// Delete removes the row from the provider with no confirmation step, so the query finds
		// none.
		f.onContextItemSelected(longPress(R.string.delete_asset, pos));
		Cursor c = app.getContentResolver().query(p1, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void localTabPicksAModelFromAFolderAndDeletesAFolder() throws Exception {
		// Layout: pack1 holds two models at different depths and one non-model, old holds a nested
		// model, notes.txt is a loose file and empty has nothing.
		File local = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local");
		file(local, "pack1/a.pmd");
		file(local, "pack1/sub/b.PMD");
		file(local, "pack1/c.vmd");
		file(local, "old/x/y.pmd");
		file(local, "notes.txt");
		new File(local, "empty").mkdirs();
		// GET_CONTENT for the pmd type puts the tab screen in pick mode.
		MMSTabActivity a = MMSTabActivityTest.start(new Intent(Intent.ACTION_GET_CONTENT).setType("application/x-mmd-pmd"));
		a.tabHost.setCurrentTabByTag("local");
		ShadowLooper.idleMainLooper();
		final FileListFragment2 f = (FileListFragment2) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		// Only folders are listed; the loose notes.txt is not.
		assertTrue(items(f.getListAdapter()).containsAll(Arrays.asList("pack1", "old", "empty")));
		assertFalse(items(f.getListAdapter()).contains("notes.txt"));

		// Long-press Delete on "old", then OK in the confirmation.
		final int old = Arrays.asList(f.assetNames).indexOf("old");
		// Delete asks for confirmation first; OK removes old together with its nested content, and
		// the list drops it.
		f.onContextItemSelected(longPress(R.string.delete_asset, old));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(local, "old").exists());
		assertFalse(items(f.getListAdapter()).contains("old"));

		// An empty folder lists nothing.
		f.onListItemClick(f.getListView(), null, Arrays.asList(f.assetNames).indexOf("empty"), 0);
		// Opening a folder starts ContentListActivity for a result; for the empty folder its file
		// list is empty.
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		ContentListActivity c = Robolectric.buildActivity(ContentListActivity.class, open).setup().get();
		assertTrue(((FileListFragment) c.getSupportFragmentManager().findFragmentById(android.R.id.content)).fileNames.isEmpty());

		f.onListItemClick(f.getListView(), null, Arrays.asList(f.assetNames).indexOf("pack1"), 0);
		open = shadowOf(a).getNextStartedActivityForResult().intent;
		c = Robolectric.buildActivity(ContentListActivity.class, open).setup().get();
		FileListFragment files = (FileListFragment) c.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Models are found at any depth and the extension match ignores case, so b.PMD in sub
		// counts while c.vmd does not.
		assertEquals(new HashSet<String>(Arrays.asList("a.pmd", "b.PMD")), items(files.getListAdapter()));
		files.onListItemClick(files.getListView(), null, files.fileNames.indexOf("b.PMD"), 0);
		// The picked URI names the file under contents with its folder path, here
		// contents/pack1/sub/b.PMD.
		Uri picked = shadowOf(c).getResultIntent().getData();
		assertEquals("info.alvorio.mms.assetmanager", picked.getAuthority());
		assertEquals(Arrays.asList("contents", "pack1", "sub", "b.PMD"), picked.getPathSegments());
		// Passing the list's result back to the tab screen makes it return the same URI and
		// finish.
		shadowOf(a).receiveResult(open, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals(picked, shadowOf(a).getResultIntent().getData());
		assertTrue(a.isFinishing());
	}

	@Test
	public void editorStoresThePickedFilesAndRefusesADuplicateName() throws Exception {
		ContentValues project = new ContentValues();
		project.put("config_name", "e1");
		// An existing project named e1 makes the first save below a duplicate.
		app.getContentResolver().insert(ConfigColumns.CONTENT_URI, project);
		Intent insert = new Intent(Intent.ACTION_INSERT, ConfigColumns.CONTENT_URI);
		// ACTION_INSERT on the projects URI opens the editor for a new project.
		ConfigEditorActivity a = Robolectric.buildActivity(ConfigEditorActivity.class, insert).setup().get();
		ConfigDetailFragment f = (ConfigDetailFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		f.nameEdit.setText("e1");
		f.modelButton.performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The model button asks for the pmd type; the returned URI is kept for the first motion.
		assertEquals("application/x-mmd-pmd", pick.getType());
		Uri model = Uri.parse("content://info.alvorio.mms.storage/archive/mms1/a.pmd");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(model));

		// The music pick runs through the tab screen's Installed tab and the product's files in music mode.
		install("mms310007");
		// The music request opens the tab screen, its installed tab opens the product's files, and
		// each result is fed back to the screen that asked, in reverse order.
		f.musicButton.performClick();
		Intent pickMusic = shadowOf(a).getNextStartedActivityForResult().intent;
		MMSTabActivity tabs = MMSTabActivityTest.start(new Intent(pickMusic));
		// Position 1 of the pager is the installed tab.
		PurchasedProductListFragment installed = (PurchasedProductListFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		installed.onListItemClick(installed.getListView(), null, row(installed, "productId", "mms310007"), 0);
		Intent open = shadowOf(tabs).getNextStartedActivityForResult().intent;
		InstalledProductDetailActivity files = detail(open);
		// The Song row is the music file, so its archive URI becomes the pick result.
		assets(files).onListItemClick(null, null, row(assets(files), "name", "Song"), 0);
		shadowOf(tabs).receiveResult(open, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		shadowOf(a).receiveResult(pickMusic, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());

		// Saving under e1 shows the duplicate-name message and keeps the editor open.
		f.okButton.performClick();
		assertFalse(a.isFinishing());
		assertEquals("名前が既に使われています。", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

		// With a unique name the save succeeds and the result URI points at the new project.
		f.nameEdit.setText("e2");
		f.okButton.performClick();
		assertTrue(a.isFinishing());
		Cursor c = a.getContentResolver().query(shadowOf(a).getResultIntent().getData(), null, null, null, null);
		assertTrue(c.moveToFirst());
		Scene scene = new Scene(new JSONObject(c.getString(c.getColumnIndexOrThrow("config_data"))));
		c.close();
		// The stored scene holds the picked model in its first motion and the picked music file as
		// its music.
		assertEquals(model.toString(), scene.getMotions().get(0).getModelUri());
		assertEquals("content://info.alvorio.mms.storage/archive/mms310007/music/a.mp3", scene.getMusicUri());

		// Editing a project that was deleted meanwhile: OK saves nothing and closes.
		Intent edit = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ConfigColumns.CONTENT_URI, 99999));
		// Id 99999 matches no project, so the editor opens with nothing loaded.
		a = Robolectric.buildActivity(ConfigEditorActivity.class, edit).setup().get();
		((ConfigDetailFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content)).okButton.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void projectUploadAsksForANameAgainWhenItIsEmpty() throws Exception {
		// Both accounts are set before start, and the config JSON is passed as an extra.
		PreferencesActivity.setGooglePlusAccount(app, "user@example.com");
		PreferencesActivity.setGoogleAccount(app, "user@example.com");
		GoogleDriveUploadConfigActivity a = Robolectric.buildActivity(GoogleDriveUploadConfigActivity.class,
				new Intent(app, GoogleDriveUploadConfigActivity.class).putExtra("config", DataLayerTest.scene("mms310006"))).setup().get();
		ShadowLooper.idleMainLooper();
		// The name dialog is already open after startup.
		ConfigNameDialogFragment name = (ConfigNameDialogFragment) a.getSupportFragmentManager().findFragmentByTag("inputNameDialog");
		((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming an empty name replaces the dialog with a new instance, leaves name null and
		// keeps the screen open.
		ShadowLooper.idleMainLooper();
		assertNotSame(name, a.getSupportFragmentManager().findFragmentByTag("inputNameDialog"));
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("inputNameDialog"));
		assertNull(a.name);
		assertFalse(a.isFinishing());
	}

	@Test
	public void errorDialogOkClosesTheScreenCanceled() throws Exception {
		// Binding port 0 gets a free port; closing it leaves a local address that refuses
		// connections, so the download fails.
		ServerSocket closed = new ServerSocket(0);
		MMSApplication.storeUrl = "http://localhost:" + closed.getLocalPort();
		closed.close();
		MMSStoreDownloadActivity a = Robolectric.buildActivity(MMSStoreDownloadActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/file/d/mms200099"))).setup().get();
		// Waits up to 500 rounds of 20 ms, about 10 s, for the failure to surface as the error
		// dialog.
		for (int i = 0; i < 500 && a.getSupportFragmentManager().findFragmentByTag("errorDialog") == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		AlertDialog error = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("errorDialog")).getDialog();
		assertEquals(app.getString(R.string.download_failed), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// OK on the error dialog finishes the screen with RESULT_CANCELED.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void unmountKillsTheProcessOnlyWhenStorageIsGone() {
		// Robolectric registers manifest receivers by action alone, so the broadcast carries no file: data.
		Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED);
		// Storage is still mounted from the fixture, so the first broadcast leaves the process
		// alive.
		app.sendBroadcast(unmounted);
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// With storage reported unmounted, the same broadcast kills the process, which
		// ShadowProcess records.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app.sendBroadcast(unmounted);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
