/*
 * Main tabbed screen of the asset manager. onCreate builds four pager-backed tabs: purchased
 * products, downloaded assets, local files and projects. It picks the starting tab from saved
 * state or the launching intent, and either starts a purchase for a deep-linked product or starts
 * the billing service. onResume does the recurring work: it starts the version-check service,
 * prunes and reports outdated installs from the shared "versionPref" store, queries billing
 * inventory, registers the broadcast receiver that onPause removes, and opens at most one queued
 * download. Sign-in state decides what onCreateOptionsMenu shows, so every sign-in, connection
 * failure and activity result calls invalidateOptionsMenu to rebuild it.
 */
package info.alvorio.mms.assetmanager;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.SignInButton;

import app.server.DisconnectTask;
import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.billingmanager.MMSBillingService;
import info.alvorio.mms.billingmanager.StorageContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a billing observer in onCreate and unregisters in onDestroy. Of the billing
 * callbacks, only onPurchaseStateChanged changes anything: it switches to the purchase tab.
 */
public class MMSTabActivity extends SherlockFragmentActivity implements
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, SignInListener,
		net.robotmedia.billing.IBillingObserver {

	private static final Logger logger = Logger.getLogger(MMSTabActivity.class
			.getName());

	TabHost tabHost;
	ViewPager viewPager;
	TabsAdapter tabAdapter;

	Button assetStoreButton;

	protected AuthManager authManager;

	SignInButton signInButton;

	/**
	 * Non-null only between onResume and onPause, so onPause's null check unregisters the receiver
	 * at most once per resume.
	 */
	private VersionCheckReceiver versionReceiver;

	/**
	 * Starts as an empty array so the gallery adapter always gets an array, even when the stored
	 * JSON is empty or fails to parse.
	 */
	JSONObject[] products = new JSONObject[0];

	@Override
	public void onTransactionsRestored() {
		logger.info("onTransactionsRestored");
	}

	/**
	 * Besides refreshing the menu, this runs a deferred billing restore. When the sync flag is
	 * set, it marks billing ready and queries inventory, then clears the flag so the restore
	 * happens once per request.
	 */
	@Override
	public void onSignedIn(com.google.android.gms.common.api.GoogleApiClient result) {
		logger.info("onSignedIn");
		invalidateOptionsMenu();

		if (PreferencesActivity.isSyncBillingOrder(this)) {
			logger.info("onResume() isSyncBillingOrder == true");
			MMSApplication app = ((MMSApplication) getApplication());
			app.billingReady = true;
			app.billingManager.queryInventory(app.purchaseObserver);

			PreferencesActivity.setSyncBillingOrder(this, false);

			Toast.makeText(this, R.string.restoring_transactions,
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
		logger.info("onConnectionFailed");
		invalidateOptionsMenu();
	}

	@Override
	public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
	}

	@Override
	public void onPurchaseStateChanged(String productId, net.robotmedia.billing.model.Transaction.PurchaseState purchase) {
		tabHost.setCurrentTabByTag("purchase");
	}

	@Override
	public void onRequestPurchaseResponse(String itemId, net.robotmedia.billing.BillingRequest.ResponseCode response) {
	}

	@Override
	public void onBillingChecked(boolean supported) {
	}

	/**
	 * True when the product table holds at least one row for this productId. The cursor is closed
	 * in the finally block on both outcomes.
	 */
	boolean isProductPurchased(String productId) {
		Cursor c = null;
		try {
			c = getContentResolver().query(
					StorageContract.productUri,
					new String[] { "name" },
					"productId = ?", new String[] { productId }, null);
			if (c.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Replaces products only when the stored array is non-empty; "[]" or malformed JSON, which is
	 * logged, keeps the previous array. The gallery is bound in every case. Example: a stored
	 * string with two objects yields a two-element array and two gallery items.
	 */
	void loadProducts() {
		String json = PreferencesActivity.getProducts(this);
		try {
			JSONArray jarr = new JSONArray(json);
			if (jarr.length() > 0) {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < jarr.length(); i++) {
					list.add(jarr.getJSONObject(i));
				}
				this.products = list.toArray(new JSONObject[list.size()]);
			}
		} catch (JSONException ex) {
			logger.log(Level.WARNING, "json error", ex);
		}
		Gallery gl = (Gallery) findViewById(R.id.gallery1);
		gl.setAdapter(new GalleryAdapter(this, this.products));
		gl.setOnItemClickListener(new ProductItemClickListener(this));
	}

	@Override
	public void onSubscriptionChecked(boolean supported) {
	}

	/**
	 * The flag is read from the default preferences, and a missing key counts as true, so the
	 * dialog shows until something stores false; this method only reads the flag.
	 */
	void showGooglePlusDialog() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean showGooglePlusDialog = prefs.getBoolean("showGooglePlusDialog",
				true);
		if (showGooglePlusDialog) {
			GooglePlusDialogFragment.newInstance().show(
					getSupportFragmentManager(), "googlePlusDialog");
		}

	}

	/**
	 * The receiver registered later in onResume listens for the VERSIONCHECK_COMPLETE action.
	 */
	void startVersionCheckService() {
		logger.info("checkVersion");
		Intent intent = new Intent();
		intent.setClass(this, VersionCheckService.class);
		startService(intent);
	}

	/**
	 * Walks the stored list from last to first and keeps only entries whose installed package is
	 * still below the recorded serialNo, then writes that list back, so up-to-date entries drop
	 * out. Only the first outdated entry met gets an update dialog. Example: stored [A, B], both
	 * outdated, shows the dialog for B and stores [B, A]. Any parse or lookup error is logged
	 * before the commit, leaving the store unchanged.
	 */
	void checkInstalledVersions() {
		try {
			logger.info("checkVersion2");
			SharedPreferences sharedPreferences = getSharedPreferences(
					"versionPref", MODE_MULTI_PROCESS);
			// A missing key parses as an empty array, so the loop is skipped and "[]" is written
			// back.
			String version = sharedPreferences.getString("json", "[]");

			logger.info("version = " + version);
			JSONArray jarr = new JSONArray(version);

			JSONArray jarr2 = new JSONArray();

			boolean show = false;
			for (int i = jarr.length() - 1; i >= 0; i--) {
				JSONObject jobj = jarr.getJSONObject(i);

				String packageName = jobj.getString("packageName");
				int serialNo = jobj.getInt("serialNo");

				logger.info("checkVersion packageName = " + packageName
						+ " serialNo = " + serialNo);

				if (AssetUtils.isVersionBelow(this, packageName, serialNo)) {
					if (!show) {
						UpdateDialogFragment.newInstance(packageName, true)
								.show(getSupportFragmentManager(),
										"updateFragment");
						show = true;
					}
					jarr2.put(jobj);
				}
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("json", jarr2.toString());
			editor.commit();

		} catch (Exception e) {
			Logger.getLogger(MMSTabActivity.class.getName()).log(Level.SEVERE,
					null, e);
		}
	}

	/**
	 * False until onCreate creates authManager, which also covers the case where onCreate returned
	 * early on the storage check.
	 */
	public boolean isAuthenticated() {
		if (authManager == null) {
			return false;
		}
		return authManager.isSignedIn();
	}

	/**
	 * Request 0 is the one signIn(0) uses and goes to authManager. Request 1 is the Drive account
	 * chooser from menu item 3; on RESULT_OK it carries the chosen account in the authAccount
	 * extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		logger.info("onActivityResult " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			authManager.onActivityResult(requestCode, resultCode, intent);
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				if (intent != null && intent.getExtras() != null) {
					String accountName = intent.getStringExtra("authAccount");
					PreferencesActivity.setGoogleAccount(this, accountName);
				}

			}
			break;
		default:
			break;
		}
		invalidateOptionsMenu();
	}

	/**
	 * Tabs, billing, listeners and authManager are set up only if the external-storage check
	 * passes. Otherwise the method returns with the content_selector_main layout and leaves
	 * tabHost, authManager and the gallery unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.setTheme(R.style.Theme_Sherlock_Light);
		setContentView(R.layout.content_selector_main);

		super.onCreate(savedInstanceState);
		if (!StorageChecker.checkExternalStorage(this, true)) {
			return;
		}
		this.setContentView(R.layout.fragment_tabs_pager);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		viewPager = (ViewPager) findViewById(R.id.pager);
		tabAdapter = new TabsAdapter(this, tabHost, viewPager);

		// The tags "purchase", "installed", "local" and "projects" are the keys used by
		// setCurrentTabByTag here and in onPurchaseStateChanged, and by onSaveInstanceState.
		tabAdapter.addTab(tabHost.newTabSpec("purchase").setIndicator(
				getString(R.string.tab_bought)), PurchasedProductsFragment.class, null);
		tabAdapter.addTab(
				tabHost.newTabSpec("installed").setIndicator(
						getString(R.string.tab_downloaded)),
				AssetListFragment2.class, null);

		tabAdapter.addTab(tabHost.newTabSpec("local").setIndicator(
				getString(R.string.tab_local)), FileListFragment2.class, null);

		tabAdapter.addTab(tabHost.newTabSpec("projects").setIndicator(
				getString(R.string.tab_project)),
				ConfigListFragment.class, null);

		// Start-tab priority: the restored tab first, then the config item MIME type opens
		// projects, then a "bought" extra opens purchase, and otherwise installed.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		} else if ("vnd.android.cursor.item/info.alvorio.mms.mmsconfig"
				.equals(getIntent().getType())) {
			tabHost.setCurrentTabByTag("projects");
		} else if (getIntent().hasExtra("bought")) {
			tabHost.setCurrentTabByTag("purchase");
		} else {
			tabHost.setCurrentTabByTag("installed");
		}

		net.robotmedia.billing.BillingController.registerObserver((net.robotmedia.billing.IBillingObserver) this);
		// A data URI on a fresh launch whose authority is assetmanager.example buys the product
		// named by its last path segment, so .../item/abc buys abc. Without data, or on
		// recreation, MMSBillingService is started instead. A data URI with any other authority
		// does neither.
		if (getIntent().getData() != null && savedInstanceState == null) {
			logger.info("intent = " + getIntent().getData());

			Uri uri = getIntent().getData();
			if ("assetmanager.example".equals(uri.getAuthority())) {
				String productId = uri.getLastPathSegment();
				logger.info("productId = " + productId);
				((MMSApplication) getApplication()).billingManager.launchPurchaseFlow(this,
						productId, 123,
						((MMSApplication) getApplication()).restoreObserver);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(this, MMSBillingService.class);
			startService(intent);
		}

		assetStoreButton = (Button) findViewById(R.id.asset_store_button);
		assetStoreButton.setOnClickListener(new StoreButtonListener(this));

		findViewById(R.id.mmsweb_button)
				.setOnClickListener(new MmsWebClickListener(this));

		findViewById(R.id.googleplus_button)
				.setOnClickListener(new GooglePlusLinkListener(this));

		showGooglePlusDialog();

		// The sign-in button is inflated without a parent and is attached to the action bar only
		// by onCreateOptionsMenu when signed out.
		authManager = AuthManager.create(this, AuthScopes.DEFAULT);
		signInButton = (SignInButton) getLayoutInflater().inflate(R.layout.sign_in_button, null);
		signInButton.setOnClickListener(new TabRefreshListener(this));
		
		// Only fresh launches with a productId extra open the detail screen on top; onNewIntent
		// does the same for intents delivered to a running instance.
		if (savedInstanceState == null && getIntent().hasExtra("productId")) {
			String productId = getIntent().getStringExtra("productId");

			logger.info("productId = " + productId);

			Intent intent = new Intent();
			intent.setClass(this, InstalledProductDetailActivity.class);
			intent.putExtra("productId", productId);
			startActivity(intent);
		}

		loadProducts();
	}

	/**
	 * Rebuilt on every invalidateOptionsMenu. Items 3 and 4 are always added. When signed in, the
	 * overflow sign-out item 1 is added; when signed out, signInButton becomes the action bar's
	 * custom view. The custom view is switched off first so the button disappears after sign-in.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		menu.add(0, 3, 0, "Select Google Drive account");

		menu.add(0, 4, 0, R.string.restore_billing_database);

		getSupportActionBar().setDisplayShowCustomEnabled(false);

		if (authManager != null) {
			if (isAuthenticated()) {
				logger.info("onCreateOptionsMenu isAuthenticated true");
				menu.add(
						0,
						1,
						0,
						getString(R.string.sign_out_menu_title)).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);

			} else {
				logger.info("onCreateOptionsMenu isAuthenticated false");
				// show the sign-in button in the action bar instead of a menu item
				final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.RIGHT);
				getSupportActionBar().setCustomView(signInButton, layoutParams);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
			}
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		net.robotmedia.billing.BillingController.unregisterObserver((net.robotmedia.billing.IBillingObserver) this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		logger.info("onNewIntent");

		super.onNewIntent(intent);

		if (intent.hasExtra("productId")) {
			String productId = intent.getStringExtra("productId");

			logger.info("productId = " + productId);

			Intent intent2 = new Intent();
			intent2.setClass(this, InstalledProductDetailActivity.class);
			intent2.putExtra("productId", productId);
			startActivity(intent2);
		}

	}

	/**
	 * Item 4 runs the same inventory query as the deferred restore in onSignedIn, but without
	 * checking the sync flag.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			authManager.signOut();
			invalidateOptionsMenu();
			return true;
		case 2:
			authManager.signIn(0);
			return true;
		case 3: {
			Intent intent = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
					.usingOAuth2(this, java.util.Collections.singleton("https://www.googleapis.com/auth/drive"))
					.newChooseAccountIntent();
			// Request code 1 brings the chosen account back to onActivityResult, which stores it.
			startActivityForResult(intent, 1);
			return true;
		}
		case 4: {
			
			MMSApplication app = ((MMSApplication) getApplication());

			app.billingReady = true;
			app.billingManager.queryInventory(app.purchaseObserver);
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
			return true;
		}
		case 5: {
			new DisconnectTask(this, authManager, "Disconnect",
					"Disconnecting...").execute("");
			return true;
		}
		case 6: {
			Intent intent = new Intent();
			intent.setClass(this, DownloadListActivity.class);
			startActivity(intent);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Unregisters the receiver added in onResume; clearing the field stops a later pause from
	 * unregistering it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (versionReceiver != null) {
			unregisterReceiver(versionReceiver);
			versionReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		startVersionCheckService();

		checkInstalledVersions();

		MMSApplication app = ((MMSApplication) getApplication());
		app.billingManager.queryInventory(app.purchaseObserver);

		// The menu is rebuilt on each resume so it reflects any sign-in change made while paused.
		if (isAuthenticated()) {
		}
		invalidateOptionsMenu();

		logger.info("accountName = "
				+ PreferencesActivity.getGooglePlusAccount(this));

		versionReceiver = new VersionCheckReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("info.alvorio.mms.assetmanager.VERSIONCHECK_COMPLETE");
		registerReceiver(versionReceiver, filter);

		// start the first pending download that is not installed yet
		Set<String> downloadSet = PreferencesActivity
				.getDownloadProducts(this);
		// Every visited id is removed from the set. Installed ids are skipped, and the first
		// uninstalled id opens the download screen and ends the loop, leaving the rest queued.
		// Example: {a (installed), b, c} in that iteration order drops a, starts b and keeps {c}.
		final Iterator<String> product = downloadSet.iterator();
		while (product.hasNext()) {
			final String productId = product.next();
			logger.info("download productId = " + productId);
			product.remove();

			if (ProductManager.isProductInstalled(this, productId))
				continue;
			final Intent intent2 = new Intent(this,
					MMSStoreDownloadActivity.class);
			// The product id is used as the file id in the Google Docs download URL.
			intent2.setData(Uri.parse("https://docs.google.com/file/d/"
					+ productId));

			// Saved before starting the activity and again after the loop; the second save also
			// persists an emptied set when every id was already installed.
			PreferencesActivity.setDownloadProducts(this, downloadSet);
			startActivity(intent2);
			break;
		}
		PreferencesActivity.setDownloadProducts(this, downloadSet);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate through setCurrentTabByTag. Without storage there are no tabs.
		if (tabHost != null) {
			outState.putString("tab", tabHost.getCurrentTabTag());
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// analytics activity tracking
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Paired with activityStart in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
	}
}
