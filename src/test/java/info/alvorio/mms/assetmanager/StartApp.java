/*
 * Runs the app's launcher screen under Robolectric against local servers and prints a text dump of
 * what the screen shows. startServers runs once before the test: it loads every preset package
 * into a StoreServer and publishes the three server urls as system properties. start then marks
 * storage mounted with free space, creates the content providers, resolves and builds the launcher
 * activity, and pumps the main looper while loaders and the version check finish. For an
 * MMSTabActivity it records the tabs, list rows, gallery products, buttons, action bar text, menu
 * titles and open dialogs. main runs the same class through JUnitCore.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import standin.DriveServer;
import standin.MmsWebServer;
import standin.StoreServer;

/**
 * Starts the program: `mvn -q test -Dtest=StartApp` opens the launcher activity the manifest declares
 * (MAIN/LAUNCHER resolved through the PackageManager) and prints what the screen shows. The name matches
 * no surefire include, so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Turns the JUnit result into the exit code: 0 when every test passed, 1 otherwise.
	 */
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	static StoreServer store;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets the server pick any free port; its url is read back with getUrl.
		store = StoreServer.start(0);
		// The store offers the packages the app ships as presets.
		for (java.io.File f : new java.io.File("src/main/assets/pkg").listFiles()) {
			// Names are split on dots; only those of exactly three parts ending in "mmsprd" are
			// taken, so "abc.3.mmsprd" gives id abc and serial 3, while other names are skipped
			// and a non-numeric middle part makes parseInt throw.
			String[] name = f.getName().split("\\.");
			if (name.length == 3 && name[2].equals("mmsprd")) {
				// The id doubles as the package's display name, and the key is empty.
				store.addPackage(name[0], Integer.parseInt(name[1]), name[0], "", java.nio.file.Files.readAllBytes(f.toPath()));
			}
		}
		System.setProperty("mms.server", store.getUrl());
		// The DriveServer and MmsWebServer are started without keeping a reference; only their
		// urls are published.
		System.setProperty("drive.server", DriveServer.start(0).getUrl());
		System.setProperty("mms.web", MmsWebServer.start(0).getUrl());
	}

	@Test
	public void start() throws Exception {
		// Robolectric reports external storage as removed and without free space; a device has it mounted
		// with space free (4 GB of 8 GB, in blocks of 4 KB).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Arguments are total blocks, free blocks and available blocks for the external storage
		// path.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
		MMSApplication app = (MMSApplication) RuntimeEnvironment.getApplication();
		// Unlike the tests, the result of initDirs2 is not checked here.
		app.initDirs2();

		startProviders(app);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Finds the activity whose manifest filter matches MAIN and LAUNCHER in this package; a
		// null result would make the next line throw.
		ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
		// Making the intent explicit gives the activity the same intent a launcher would send.
		launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		// asSubclass throws if the resolved class is not an Activity.
		Activity activity = Robolectric.buildActivity(
				Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// The tabs' loaders query on background threads and deliver on the main looper.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}

		// Robolectric records startService without running it: run the version check the screen started.
		Robolectric.buildService(VersionCheckService.class).create().get().onHandleIntent(new Intent());
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}

		StringBuilder out = new StringBuilder("STARTED " + ri.activityInfo.name + " title=" + activity.getTitle());
		// Other activities print only their name and title.
		if (activity instanceof MMSTabActivity) {
			MMSTabActivity tabs = (MMSTabActivity) activity;
			if (tabs.tabHost != null) {
				// The current tag is kept because walking the tabs below changes the selection; it
				// is restored afterwards.
				String selected = tabs.tabHost.getCurrentTabTag();
				out.append("\n tabs:");
				// The tab count is taken from the pager adapter, so the tab host is expected to
				// have at least that many tabs.
				for (int i = 0; i < tabs.viewPager.getAdapter().getCount(); i++) {
					tabs.tabHost.setCurrentTab(i);
					// The tab's label is read from Robolectric's shadow of the current TabSpec.
					out.append(" [").append(tabs.tabHost.getCurrentTabTag()).append(": ")
							.append(Shadows.shadowOf(Shadows.shadowOf(tabs.tabHost).getCurrentTabSpec()).getIndicatorLabel()).append("]");
				}
				tabs.tabHost.setCurrentTabByTag(selected);
				ShadowLooper.idleMainLooper();
				out.append(" selected=").append(selected);
				out.append("\n selected tab rows:");
				// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
				Fragment f = tabs.getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + R.id.pager + ":" + tabs.viewPager.getCurrentItem());
				// The list is null when the page fragment or its view is absent; the rows section
				// then stays empty.
				ListView list = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
				// Waits while the list's CursorAdapter still has no cursor, up to 100 rounds of
				// 100 ms; lists with other adapters are not waited on.
				for (int i = 0; i < 100 && list != null && list.getAdapter() instanceof CursorAdapter
						&& ((CursorAdapter) list.getAdapter()).getCursor() == null; i++) {
					Thread.sleep(100);
					ShadowLooper.idleMainLooper();
				}
				for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					// Each row is built fresh by getView with no recycled view and flattened to
					// its texts.
					out.append(" [").append(texts(list.getAdapter().getView(i, null, list))).append("]");
				}
				Gallery gallery = (Gallery) tabs.findViewById(R.id.gallery1);
				out.append("\n gallery:");
				// The gallery's count indexes tabs.products, so products must hold at least that
				// many entries.
				for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
					out.append(" ").append(tabs.products[i].optString("productId"));
				}
				out.append("\n buttons:");
				for (int id : new int[] { R.id.asset_store_button, R.id.mmsweb_button, R.id.googleplus_button }) {
					out.append(" [").append(((Button) tabs.findViewById(id)).getText()).append("]");
				}
				MenuBuilder menu = new MenuBuilder(tabs);
				tabs.onCreateOptionsMenu(menu);
				// Yields an empty string when the action bar has no custom view.
				out.append("\n action bar: ").append(texts(tabs.getSupportActionBar().getCustomView()));
				out.append("\n menu:");
				for (int i = 0; i < menu.size(); i++) {
					out.append(" [").append(menu.getItem(i).getTitle()).append("]");
				}
			}
			// Only dialogs shown as fragments under these two tags are reported.
			for (String tag : new String[] { "googlePlusDialog", "updateFragment" }) {
				if (tabs.getSupportFragmentManager().findFragmentByTag(tag) != null) {
					out.append("\n dialog: ").append(tag);
				}
			}
		}
		System.out.println(out);
	}

	/**
	 * A device creates the manifest's providers on the main thread when the process starts; Robolectric
	 * creates them at first use, which may be a loader's background thread. Create them here first.
	 */
	static void startProviders(Context context) throws Exception {
		// GET_PROVIDERS fills the providers array; one manifest entry may list several authorities
		// separated by semicolons, and acquiring and releasing a client for each creates its
		// provider.
		for (ProviderInfo p : context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_PROVIDERS).providers) {
			for (String authority : p.authority.split(";")) {
				context.getContentResolver().acquireContentProviderClient(authority).release();
			}
		}
	}

	/**
	 * Flattens a view tree to text: null and plain views give "", a TextView (including a Button)
	 * gives its text, and a ViewGroup joins its children's non-empty texts with single spaces,
	 * depth first. A layout holding a TextView "A", an ImageView and a TextView "B" gives "A B".
	 */
	static String texts(View v) {
		if (v == null) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				// Skipping empty child texts keeps double spaces out of the result.
				if (t.length() > 0) {
					sb.append(sb.length() > 0 ? " " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
