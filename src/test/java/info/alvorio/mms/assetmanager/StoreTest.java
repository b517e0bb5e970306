/*
 * Exercises the app's store, purchase and download paths against a local StoreServer. The server
 * is started once for the class, and its url is set in the mms.server property before the
 * application reads it. Each test registers its own packages under a distinct product id, because
 * the server and its packages outlive single tests. setUp prepares mounted external storage with
 * free space and creates the storage provider on the main thread. The helpers build package zips,
 * pump the main looper until a condition holds, read the latest dialog text, open the download
 * screen, read billing rows and scrape install links from the store page.
 */
package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import info.alvorio.mms.billingmanager.BillingContract;
import info.alvorio.mms.billingmanager.MMSBillingService;
import info.alvorio.mms.billingmanager.ProductDownloadService;
import info.alvorio.mms.billingmanager.PurchaseRecord;
import info.alvorio.mms.billingmanager.PurchaseStore;
import info.alvorio.mms.core.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.StoreServer;

/** Store, purchases and product downloads against the store stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Shared by every test in the class; it is started once and stopped after the last test.
	 */
	static StoreServer store;
	/**
	 * Fetched again for every test in setUp.
	 */
	MMSApplication app;

	/** The app reads the server setting when it is created, so the server starts first. */
	@BeforeClass
	public static void startStore() throws Exception {
		// Port 0 picks a free port; the property must be set before the application reads the
		// server setting.
		store = StoreServer.start(0);
		System.setProperty("mms.server", store.getUrl());
	}

	@AfterClass
	public static void stopStore() {
		// Clearing the property keeps later test classes from reaching the stopped server.
		store.stop();
		System.clearProperty("mms.server");
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as on a device, the public directories lie on the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		app = (MMSApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.initDirs2());
		// 100000 total, free and available blocks give downloads room; the disk-full test replaces
		// these stats with zero free blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// a device creates the storage provider on the main thread when the app starts
		assertFalse(ProductManager.isProductInstalled(app, "none"));
	}

	/** A plain (unencrypted) package with its manifest and one motion. */
	static byte[] packageZip() throws Exception {
		// The manifest names one motion file at motion/dance.vmd, and the zip carries a 300-byte
		// entry at that path so the named file exists.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("MMSManifest.xml"));
		zip.write(("<manifest version=\"1.0\" serialNo=\"1\"><product language=\"default\" name=\"Store\" "
				+ "developerName=\"Store\" description=\"\"><file path=\"motion/dance.vmd\" type=\"motion\" "
				+ "name=\"dance\" description=\"\"/></product></manifest>").getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("motion/dance.vmd"));
		zip.write(new byte[300]);
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Checks the condition before each round, so a condition already true returns at once;
	 * otherwise it asserts the 20-second deadline, drains the main looper and sleeps 20 ms,
	 * failing with "timed out" once the deadline passes.
	 */
	static void runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Gives null when there is no dialog or the latest one is a ProgressDialog, which is itself an
	 * AlertDialog and would otherwise be read; for any other dialog it gives the text of its
	 * message view.
	 */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || dialog instanceof ProgressDialog ? null
				: ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Starts the download screen as the app's own links do: explicitly, with a Drive-style link to the product. */
	MMSStoreDownloadActivity download(String productId) throws Exception {
		// The product id is the last path segment of the link, which is how the download screen is
		// told what to fetch.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/file/d/" + productId));
		final MMSStoreDownloadActivity a = Robolectric.buildActivity(MMSStoreDownloadActivity.class, intent).setup().get();
		// Returns once the screen either finishes, as on success or redirect, or shows an error
		// dialog; a progress dialog alone keeps it waiting.
		runUntil(() -> a.isFinishing() || dialogMessage() != null);
		return a;
	}

	/**
	 * The cursor asks for _id and the wanted column, so index 1 is that column; null when no row
	 * matches, and the cursor is closed in every case.
	 */
	String billingValue(String productId, String column) {
		Cursor c = app.getContentResolver().query(BillingContract.billingUri, new String[]{"_id", column},
				"productId = ?", new String[]{productId}, null);
		try {
			return c.moveToFirst() ? c.getString(1) : null;
		} finally {
			c.close();
		}
	}

	/** The install links of the store page the stand-in serves, by product id. */
	static Map<String, String> storeLinks(String page) throws Exception {
		Map<String, String> links = new HashMap<String, String>();
		InputStream in = new URL(page).openStream();
		Matcher m = Pattern.compile("href=\"([^\"]+/(mms\\d+))\"").matcher(new String(readAll(in), "UTF-8"));
		while (m.find()) {
			links.put(m.group(2), m.group(1));
		}
		return links;
	}

	/**
	 * Builds a one-product array in loose JSON (unquoted keys, single quotes) whose version and
	 * serialNo both come from serialNo; ("mms100090", 4) gives downloadKey "mms100090.4.k",
	 * extractKey "secret" and English and Japanese names.
	 */
	static String productList(String productId, int serialNo) {
		return "[{productId:'" + productId + "',version:'" + serialNo + "',serialNo:" + serialNo
				+ ",downloadKey:'" + productId + "." + serialNo + ".k',extractKey:'secret',defaultName:'Plain',"
				+ "languages:[{language:'en',name:'English name'},{language:'ja',name:'Japanese name'}]}]";
	}

	@Test
	public void storeScreenLoadsTheStorePageAndRoutesItsLinks() throws Exception {
		store.addPackage("mms200010", 1, "Free one", "", packageZip());
		store.addPackage("mms100010", 1, "Paid one", "", packageZip());
		AssetStoreActivity a = Robolectric.buildActivity(AssetStoreActivity.class,
				new Intent().putExtra("productId", "mms100010")).setup().get();
		String page = store.getUrl() + "/sp/shopping.html?productId=mms100010";
		// The productId extra is carried into the store page url the web view loads.
		assertEquals(page, shadowOf(a.webView).getLastLoadedUrl());

		Map<String, String> links = storeLinks(page);
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		// A true answer means the app took the link itself: the free package's link opens the
		// download screen with a Drive-style link to the product.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, links.get("mms200010")));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(MMSStoreDownloadActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://docs.google.com/file/d/mms200010", started.getDataString());

		// the purchase flow of the billing stand-in answers unpaid: nothing opens, nothing is bought
		assertTrue(client.shouldOverrideUrlLoading(a.webView, links.get("mms100010")));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(billingValue("mms100010", "productId"));
		assertTrue(PurchaseStore.loadPurchases(app).isEmpty());

		// A link to a different host is handed to ParseDeepLinkActivity, while a false answer for
		// the last url leaves that page to load in the web view.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "https://links.vendor.example/p/x"));
		assertEquals(ParseDeepLinkActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://www.vendor.example/info"));
	}

	@Test
	public void foregroundDownloadInstallsTheProduct() throws Exception {
		store.addPackage("mms200020", 3, "Free two", "", packageZip());
		MMSStoreDownloadActivity a = download("mms200020");
		// The installed file is named id, serial and "mmsprd" joined by dots, so mms200020 at
		// serial 3 becomes mms200020.3.mmsprd.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(new File(app.getProductDir(), "mms200020.3.mmsprd").isFile());
		assertTrue(ProductManager.isProductInstalled(app, "mms200020"));
	}

	@Test
	public void paidProductWithoutPurchaseGoesToTheStore() throws Exception {
		store.addPackage("mms100030", 1, "Paid three", "", packageZip());
		MMSStoreDownloadActivity a = download("mms100030");
		// Without a purchase the download screen opens the store for this product instead, and no
		// product file is written.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(AssetStoreActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("mms100030", started.getStringExtra("productId"));
		assertNull(ProductManager.findProductFile("mms100030"));
	}

	@Test
	public void diskFullOrNoSdcardShowsItsErrorAndDownloadsNothing() throws Exception {
		store.addPackage("mms200040", 1, "Free four", "", packageZip());
		// 100 blocks with none free or available make the download stop at the sdcard-full
		// message.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		download("mms200040");
		assertEquals(app.getString(R.string.sdcard_full_error), dialogMessage());
		assertFalse(ProductManager.isProductInstalled(app, "mms200040"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed no download task is created at all, and the insert-card message is
		// shown.
		assertNull(download("mms200040").downloadTask);
		assertEquals(app.getString(R.string.insert_sd_card_message), dialogMessage());
	}

	@Test
	public void backgroundDownloadIsFinishedByTheReceiver() throws Exception {
		store.addPackage("mms200060", 2, "Free six", "", packageZip());
		// startDownloadService is only recorded by Robolectric, so the test builds the service
		// from the recorded intent and runs its start command itself.
		DownloadUtils.startDownloadService(app, "mms200060");
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ProductDownloadService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(ProductDownloadService.class, service).create().startCommand(0, 1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		final ShadowDownloadManager shadowDm = shadowOf(dm);
		// Waits for exactly one request in the shadow DownloadManager, since the service enqueues
		// it off the main thread.
		runUntil(() -> shadowDm.getRequestCount() == 1);
		Cursor queued = dm.query(new DownloadManager.Query());
		assertTrue(queued.moveToFirst());
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		queued.close();

		// the system's download service: fetch the file to the request's destination, then broadcast
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(id));
		File tmp = new File(request.getDestination().getPath());
		// The request writes to the final file name plus ".tmp"; the test then plays the system
		// download service by fetching the request uri into that file.
		assertEquals("mms200060.2.mmsprd.tmp", tmp.getName());
		FileOutputStream out = new FileOutputStream(tmp);
		out.write(readAll(new URL(request.getUri().toString()).openStream()));
		out.close();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		// After the completion broadcast is handled, the final file must exist and the .tmp file
		// must be gone.
		assertTrue(new File(app.getProductDir(), "mms200060.2.mmsprd").isFile());
		assertFalse(tmp.exists());
		assertTrue(ProductManager.isProductInstalled(app, "mms200060"));
	}

	@Test
	public void boughtProductIsCheckedDownloadedAndInstalled() throws Exception {
		// a paid package is encrypted with the key the purchase check delivers
		File paid = new File(app.getCacheDir(), "paid.zip");
		// The package is written with the key "k3y", and the same key is given to the store so the
		// downloaded package can be read.
		DataLayerTest.writeZip(paid, "k3y", "MMSManifest.xml", DataLayerTest.manifest(2, "Paid seven"), "model/a.pmd",
				DataLayerTest.pmd("mms100070"), "music/a.mp3", DataLayerTest.MUSIC, "a.mmsconfig", DataLayerTest.scene("mms100070"));
		store.addPackage("mms100070", 2, "Paid seven", "k3y", java.nio.file.Files.readAllBytes(paid.toPath()));
		// the user pays: a test's own call on both stand-ins
		store.addPurchase("mms100070");
		// The purchase, with signature "sig", is handed to the app's billing manager as well as to
		// the store.
		app.billingManager.addPurchase(new Purchase("mms100070", "mms100070", "{productId:'mms100070',purchaseState:0}", "sig"));
		AssetStoreActivity a = Robolectric.buildActivity(AssetStoreActivity.class,
				new Intent().putExtra("productId", "mms100070")).setup().get();
		assertTrue(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView,
				storeLinks(shadowOf(a.webView).getLastLoadedUrl()).get("mms100070")));
		// Following the install link saves the purchase record locally and starts the purchase
		// check service.
		assertEquals("sig", PurchaseStore.loadPurchases(app).get(0).getSignature());
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(MMSBillingService.class.getName(), check.getComponent().getClassName());
		Robolectric.buildService(MMSBillingService.class, check).create().startCommand(0, 1);
		// The check is done once the billing row has a download key, whose version must be the
		// package's serial 2; the pending purchase list is emptied by then.
		runUntil(() -> billingValue("mms100070", "downloadKey") != null);
		assertEquals(2, ProductManager.getVersion(billingValue("mms100070", "downloadKey")));
		assertTrue(PurchaseStore.loadPurchases(app).isEmpty());
		// the provider starts the download after it has stored the rows
		Intent[] service = new Intent[1];
		runUntil(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(ProductDownloadService.class.getName(), service[0].getComponent().getClassName());
		assertEquals("mms100070", service[0].getStringExtra("productId"));
		// the download the tab screen starts for it when it resumes
		download("mms100070");
		assertTrue(ProductManager.isProductInstalled(app, "mms100070"));
	}

	@Test
	public void purchaseStateOneRemovesTheProduct() throws Exception {
		store.addPackage("mms200080", 1, "Free eight", "", packageZip());
		download("mms200080");
		assertTrue(ProductManager.isProductInstalled(app, "mms200080"));
		// A saved record with purchaseState 1 is processed by a plain start of the billing
		// service; the product file and the installed state must both disappear, waited on one
		// after the other.
		PurchaseStore.savePurchase(app, new PurchaseRecord("{productId:'mms200080',purchaseState:1}", "sig"));
		Robolectric.buildService(MMSBillingService.class, new Intent(app, MMSBillingService.class)).create().startCommand(0, 1);
		runUntil(() -> ProductManager.findProductFile("mms200080") == null);
		runUntil(() -> !ProductManager.isProductInstalled(app, "mms200080"));
	}

	@Test
	public void billingProviderKeepsKeysObfuscatedAndAnswersTheLocalizedView() throws Exception {
		ContentValues values = new ContentValues();
		values.put("json", productList("mms100090", 4));
		// The product list is inserted through the provider's "json" value, which yields one row
		// per product.
		app.getContentResolver().insert(BillingContract.billingUri, values);
		assertEquals("English name", billingValue("mms100090", "name"));
		assertEquals("mms100090.4.k", billingValue("mms100090", "downloadKey"));
		assertEquals("secret", billingValue("mms100090", "extractKey"));
		// Reads the database file directly, past the provider, to show that the stored extractKey
		// column does not hold the value the provider returns.
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				app.getDatabasePath("mmsbillig.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		Cursor raw = db.rawQuery("SELECT extractKey FROM billing WHERE productId = ?", new String[]{"mms100090"});
		assertTrue(raw.moveToFirst());
		assertFalse("secret".equals(raw.getString(0)));
		raw.close();
		db.close();
		// The insert itself also starts the download service for the new product.
		assertEquals("mms100090", shadowOf(app).getNextStartedService().getStringExtra("productId"));

		File content = new File(app.getProductDir(), "mms100090/motion/a.txt");
		content.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(content);
		out.write("hello".getBytes("UTF-8"));
		out.close();
		InputStream in = app.getContentResolver().openInputStream(
				Uri.parse("content://info.alvorio.mms.billing/contents/mms100090/motion/a.txt"));
		assertEquals("hello", new String(readAll(in), "UTF-8"));

		// Deleting by productId removes exactly the one row inserted above.
		assertEquals(1, app.getContentResolver().delete(BillingContract.billingUri, "productId = ?", new String[]{"mms100090"}));
		assertNull(billingValue("mms100090", "name"));
	}

	@Test
	public void purchaseTabOffersTheDownloadOfABoughtProduct() throws Exception {
		ContentValues values = new ContentValues();
		values.put("json", productList("mms100100", 1));
		app.getContentResolver().insert(BillingContract.billingUri, values);
		MMSTabActivity a = MMSTabActivityTest.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).putExtra("bought", true));
		// the pager's tag for its first page, the purchase tab
		final PurchasedProductsFragment list = (PurchasedProductsFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// The list loads through a loader, so the test waits until it shows the one bought
		// product.
		runUntil(() -> list.getListView().getCount() == 1);
		ListView view = list.getListView();
		// Clicking the row opens a confirmation dialog, and its positive button starts the
		// download.
		view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(a).getNextStartedActivity();
		// Other started activities are skipped until the download screen is found.
		while (started != null && !MMSStoreDownloadActivity.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull(started);
		assertEquals("https://docs.google.com/file/d/mms100100", started.getDataString());
	}

	@Test
	public void billingScreenListsRowsAndStartsThePurchaseCheck() throws Exception {
		ContentValues values = new ContentValues();
		values.put("json", productList("mms100110", 1));
		app.getContentResolver().insert(BillingContract.billingUri, values);
		final BillingActivity a = Robolectric.buildActivity(BillingActivity.class,
				new Intent(app, BillingActivity.class).setData(Uri.parse("https://assetmanager.example/mms100110"))).setup().get();
		runUntil(() -> a.listView.getCount() == 1);
		// button3 starts the purchase check, and the loop below skips any other started services
		// to find MMSBillingService.
		a.findViewById(R.id.button3).performClick();
		Intent started = shadowOf(a).getNextStartedService();
		while (started != null && !MMSBillingService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(a).getNextStartedService();
		}
		assertNotNull(started);
	}

	/**
	 * Copies the stream in 8 KB chunks until read returns -1, then closes it, so callers pass
	 * streams they no longer need.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
