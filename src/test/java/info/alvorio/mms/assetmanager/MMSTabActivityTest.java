/*
 * Starts the tab screen through the intents the manifest resolves and checks its tabs, product
 * gallery, sign-in menu, missing-storage dialog, resume-time version check and download, and
 * gallery routing. Every test depends on mount, which marks storage mounted, creates the app
 * directories, starts providers and stores a five-product list whose order fixes the gallery
 * positions. start resolves an intent to its activity, builds it through resume and idles the main
 * looper. launch and menu build on start and are reused by ScreensTest. Queued work runs only when
 * the main looper is idled, so tests idle after each action before asserting.
 */
package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Gallery;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StoreServer;

/** The launcher tab screen, started from the intents the manifest resolves. */
@RunWith(RobolectricTestRunner.class)
public class MMSTabActivityTest {
	/**
	 * Cast of the Robolectric application, replaced before every test by mount and used for
	 * strings, preferences, packages and started services.
	 */
	MMSApplication app;

	@Before
	public void mount() throws Exception {
		// Storage must read as mounted before initDirs2 runs, since its true result is asserted;
		// the no-storage test sets the state back to unmounted after this fixture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (MMSApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.initDirs2());
		StartApp.startProviders(app);
		// The first product is stamped with the current time and gd_abc with time 1, so gallery
		// item 0 shows its badge and item 1 does not.
		long now = System.currentTimeMillis();
		// Positions 0 to 4 of this list are the gallery positions galleryTapRoutesByProduct taps,
		// in order: mms000001, gd_abc, mms200001, mms100001, mms310009.
		PreferencesActivity.setProducts(app, "[{productId:'mms000001',time:" + now + "},{productId:'gd_abc',time:1},"
				+ "{productId:'mms200001'},{productId:'mms100001'},{productId:'mms310009'}]");
	}

	/** Starts the activity the manifest resolves for this intent, as the launcher or a caller would. */
	static MMSTabActivity start(Intent intent) throws Exception {
		// Resolves through the manifest with no flags; if nothing matches, ri is null and the next
		// line throws NullPointerException.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Making the intent explicit keeps its action, category, type and extras while pointing it
		// at the resolved class.
		intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		// The cast throws ClassCastException unless the intent resolves to the tab screen; setup()
		// runs the lifecycle through resume.
		MMSTabActivity a = (MMSTabActivity) Robolectric.buildActivity(
				Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		// Runs messages posted during startup, such as fragment and pager work, before the caller
		// inspects the screen.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Restricting the launcher intent to this package keeps other apps' launcher activities out of
	 * resolution.
	 */
	static MMSTabActivity launch() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/**
	 * A fresh menu on each call reflects the sign-in state at that moment, which is why the test
	 * rebuilds it after signing in.
	 */
	static MenuBuilder menu(MMSTabActivity a) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void launcherShowsTabsGalleryButtonsAndSignInUntilTheUserSignsIn() throws Exception {
		MMSTabActivity a = launch();
		// Tags and label resources are parallel arrays indexed by tab position.
		String[] tags = { "purchase", "installed", "local", "projects" };
		int[] labels = { R.string.tab_bought, R.string.tab_downloaded, R.string.tab_local, R.string.tab_project };
		for (int i = 0; i < 4; i++) {
			assertEquals(a.getString(labels[i]), shadowOf(shadowOf(a.tabHost).getSpecByTag(tags[i])).getIndicatorLabel());
		}
		assertEquals(4, a.viewPager.getAdapter().getCount());
		// The installed tab, position 1, is the default for a plain launcher intent, and the pager
		// page matches it.
		assertEquals("installed", a.tabHost.getCurrentTabTag());
		assertEquals(1, a.viewPager.getCurrentItem());
		// Moving the pager also moves the tab host, so the two stay in step.
		a.viewPager.setCurrentItem(3);
		assertEquals("projects", a.tabHost.getCurrentTabTag());

		Gallery gallery = (Gallery) a.findViewById(R.id.gallery1);
		// One gallery item per stored product, so five.
		assertEquals(5, gallery.getAdapter().getCount());
		// A null convertView makes the adapter inflate a new row whose tag carries its view
		// holder.
		GalleryViewHolder fresh = (GalleryViewHolder) gallery.getAdapter().getView(0, null, gallery).getTag();
		GalleryViewHolder old = (GalleryViewHolder) gallery.getAdapter().getView(1, null, gallery).getTag();
		assertEquals(View.VISIBLE, fresh.badge.getVisibility());
		assertEquals(View.GONE, old.badge.getVisibility());
		assertNotNull(a.findViewById(R.id.asset_store_button));
		assertNotNull(a.findViewById(R.id.mmsweb_button));
		assertNotNull(a.findViewById(R.id.googleplus_button));
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("googlePlusDialog"));

		// Signed out: the sign-in button sits in the action bar, the menu has no sign-out.
		MenuBuilder menu = menu(a);
		// Signed out, items 3 and 4 exist and item 1, the sign-out entry, does not.
		assertNotNull(menu.findItem(3));
		assertNotNull(menu.findItem(4));
		assertNull(menu.findItem(1));
		assertSame(a.signInButton, a.getSupportActionBar().getCustomView());

		// Signing in takes the account picked in Android's chooser and restores purchases once.
		a.signInButton.performClick();
		// The button starts the account chooser for a result; the test replays that result with an
		// account name as if the user had picked it.
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		assertTrue(a.isAuthenticated());
		assertEquals(app.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());
		// After sign-in the billing sync flag reads false, alongside the restoring toast.
		assertFalse(PreferencesActivity.isSyncBillingOrder(a));
		assertNotNull(menu(a).findItem(1));

		// Item 1 signs out, so isAuthenticated returns false again.
		a.onOptionsItemSelected(menu(a).findItem(1));
		assertFalse(a.isAuthenticated());
	}

	@Test
	public void withoutStorageTheLauncherAsksForTheCardAndKeepsItsState() throws Exception {
		// Overrides the mounted state set by mount; the activity is built by class rather than
		// resolved from an intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ActivityController<MMSTabActivity> c = Robolectric.buildActivity(MMSTabActivity.class).setup();
		assertEquals(app.getString(R.string.insert_sd_card_message), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString());
		// Pausing and saving state while the card dialog is showing must complete without
		// throwing.
		c.pause().saveInstanceState(new Bundle());
	}

	@Test
	public void pickerOpensTheProjectsTabAndReturnsThePickedUri() throws Exception {
		// GET_CONTENT with the project item type resolves to the tab screen in pick mode and opens
		// the projects tab.
		MMSTabActivity a = start(new Intent(Intent.ACTION_GET_CONTENT)
				.setType("vnd.android.cursor.item/info.alvorio.mms.mmsconfig"));
		assertEquals("projects", a.tabHost.getCurrentTabTag());
		// The pager adapter tags its fragments android:switcher:<pager id>:<position>; position 3
		// is the projects list.
		ConfigListFragment projects = (ConfigListFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		// Waits up to 50 rounds of 100 ms, about 5 s, for the background query to fill the list.
		for (int i = 0; i < 50 && (projects.getListAdapter() == null || projects.getListAdapter().getCount() == 0); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		projects.onListItemClick(projects.getListView(), null, 0, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Uri.parse("content://info.alvorio.mms.mmsconfig/configs/1"), shadowOf(a).getResultIntent().getData());
		assertTrue(a.isFinishing());

		// The launcher intent with bought set to true opens the purchase tab instead of the
		// installed one.
		assertEquals("purchase", start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).putExtra("bought", true)).tabHost.getCurrentTabTag());
	}

	@Test
	public void resumeChecksVersionsAndStartsTheFirstQueuedDownload() throws Exception {
		// Queues mms100001 before launch so resume finds one download waiting.
		PreferencesActivity.setDownloadProducts(app, Collections.singleton("mms100001"));
		MMSTabActivity a = launch();

		java.util.List<String> services = new java.util.ArrayList<String>();
		// Drains every started service, so the assertion does not depend on the order they were
		// started in.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			services.add(i.getComponent().getClassName());
		}
		assertTrue(services.contains(VersionCheckService.class.getName()));

		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(MMSStoreDownloadActivity.class.getName(), download.getComponent().getClassName());
		// The download URI is the drive file path followed by the product id, and the queue is
		// emptied once it starts.
		assertEquals(Uri.parse("https://docs.google.com/file/d/mms100001"), download.getData());
		assertTrue(PreferencesActivity.getDownloadProducts(a).isEmpty());

		// The service fetches the catalogue and the app versions from the store stand-in; its completion
		// broadcast reloads the gallery and checks the versions.
		StoreServer store = StoreServer.start(0);
		// storeUrl is static and shared by every test in the run, so it is saved here and restored
		// in finally even if the service throws.
		String storeUrl = MMSApplication.storeUrl;
		try {
			// The catalogue holds a single package, mms100002; versions are listed for this app
			// and for a package that is not installed.
			store.addPackage("mms100002", 1, "Model", "", new byte[1]);
			store.addVersion(app.getPackageName(), 2);
			store.addVersion("none.such", 2);
			MMSApplication.storeUrl = store.getUrl();
			// onHandleIntent is called directly, so the fetch runs synchronously on the test
			// thread.
			Robolectric.buildService(VersionCheckService.class).create().get().onHandleIntent(new Intent());
		} finally {
			MMSApplication.storeUrl = storeUrl;
			store.stop();
		}
		// Delivers the completion broadcast the service posted.
		ShadowLooper.idleMainLooper();
		// The reloaded gallery replaces the five fixture products with the one catalogue entry.
		assertEquals(1, ((Gallery) a.findViewById(R.id.gallery1)).getAdapter().getCount());
		assertEquals("mms100002", a.products[0].getString("productId"));
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("updateFragment"));
		// Only this app's entry, serial 2, is kept in versionPref; none.such is dropped.
		assertEquals("[{\"packageName\":\"" + app.getPackageName() + "\",\"serialNo\":2}]",
				app.getSharedPreferences("versionPref", 0).getString("json", null));
	}

	@Test
	public void galleryTapRoutesByProduct() throws Exception {
		// an installed product opens its detail screen
		DataLayerTest.writeZip(new java.io.File(app.getProductDir(), "mms310009.1.mmsprd"), null, "MMSManifest.xml",
				DataLayerTest.manifest(1, "Pack"), "model/a.pmd", DataLayerTest.pmd("mms310009"), "music/a.mp3",
				DataLayerTest.MUSIC, "a.mmsconfig", DataLayerTest.scene("mms310009"));
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("productId", "mms310009");
		assertNotNull(app.getContentResolver().insert(info.alvorio.mms.billingmanager.StorageContract.productUri, v));
		MMSTabActivity a = launch();
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery1);
		// Expected component per gallery position; null means an implicit intent with no
		// component, used for the mms200001 web page.
		String[] expected = { AssetStoreActivity.class.getName(), GoogleDriveDownloadActivity.class.getName(),
				null, MMSStoreDownloadActivity.class.getName(), InstalledProductDetailActivity.class.getName() };
		String[] data = { null, "https://docs.google.com/file/d/abc", MMSApplication.baseUrl + "/product/mms200001",
				"https://docs.google.com/file/d/mms100001", null };
		for (int i = 0; i < 5; i++) {
			// The listener is called directly with position and id both set to i.
			gallery.getOnItemClickListener().onItemClick(gallery, null, i, i);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(expected[i], started.getComponent() == null ? null : started.getComponent().getClassName());
			assertEquals(data[i], started.getDataString());
		}
	}
}
