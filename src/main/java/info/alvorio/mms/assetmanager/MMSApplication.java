/*
 * Holds process-wide state: server URLs derived from one base address in onCreate, the
 * external-storage folders under one base directory, weak references to open SQLite helpers, and
 * the BillingManager. Purchases reported by the billing inventory flow through purchaseObserver to
 * restoreObserver, which stores each one and starts MMSBillingService. initDirs2 doubles as a
 * storage check: on unmounted storage it closes every registered database helper.
 */
package info.alvorio.mms.assetmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import info.alvorio.mms.billingmanager.MMSBillingService;
import info.alvorio.mms.billingmanager.PurchaseRecord;
import info.alvorio.mms.billingmanager.PurchaseStore;
import info.alvorio.mms.core.BillingManager;
import info.alvorio.mms.core.Inventory;
import info.alvorio.mms.core.InventoryResult;
import info.alvorio.mms.core.Purchase;
import info.alvorio.mms.core.PurchaseListener;
import info.alvorio.mms.core.ResultListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The application object: storage locations, server addresses, notification ids, the open
 * database helpers and the billing manager shared by the screens.
 */
public class MMSApplication extends Application {
	static final Logger logger = Logger.getLogger(MMSApplication.class.getName());

	/** Server addresses, set in onCreate; the system property "mms.server" points a run at another host. */
	public static String baseUrl;
	public static String storeUrl;
	public static String productPageUrl;

	/** Notification ids. */
	public static final int ERROR_NOTIFICATION_ID = 2;
	public static final int UPLOAD_NOTIFICATION_ID = 3;

	/**
	 * Computed when the class loads and again in attachBaseContext; getProductDir returns
	 * whichever value is current.
	 */
	public static File productDir = new File(getBaseDir(), "product");

	/**
	 * Keyed by name; the weak references let helpers be collected, and entries whose helper is
	 * already gone are skipped when closing.
	 */
	public final Map<String, WeakReference<SQLiteOpenHelper>> dbHelpers = new HashMap<String, WeakReference<SQLiteOpenHelper>>();

	public BillingManager billingManager;
	public boolean billingReady;

	public final ResultListener purchaseObserver = new ResultListener() {
		@Override
		public void onResult(InventoryResult result, Inventory inventory) {
			// inventory may be null here, as the log guards; purchases are read only when the
			// result is a success.
			logger.info("inventory: " + result + " " + (inventory == null ? null : inventory.getPurchases()));
			if (result.isSuccess()) {
				for (Purchase purchase : inventory.getPurchases()) {
					restoreObserver.onPurchases(result, purchase);
				}
			}
		}
	};

	public final PurchaseListener restoreObserver = new PurchaseListener() {
		@Override
		public void onPurchases(InventoryResult result, Purchase purchase) {
			logger.info("purchase: " + result + " " + purchase);
			// MMSBillingService checks each saved purchase with the server.
			if (result.isSuccess()) {
				// Each successful purchase is stored as its signed data and signature, and the
				// service is started again for every purchase.
				PurchaseStore.savePurchase(MMSApplication.this, new PurchaseRecord(purchase.getSignedData(), purchase.getSignature()));
				startService(new Intent(MMSApplication.this, MMSBillingService.class));
			}
		}
	};

	static File getBaseDir() {
		return new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Recomputed once the context is attached, before onCreate runs.
		productDir = new File(getBaseDir(), "product");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUrl = System.getProperty("mms.server", "https://assetmanager.example");
		// storeUrl equals baseUrl, and productPageUrl appends the /sp/shopping.html path to it.
		storeUrl = baseUrl;
		productPageUrl = baseUrl + "/sp/shopping.html";
		initDirs2();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		billingManager = new BillingManager(this);
	}

	/** Creates the storage folders again; false when external storage can't be used. */
	public boolean initDirs2() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Every helper still referenced is closed and the map emptied, so helpers have to be
			// opened and registered again after storage returns.
			for (WeakReference<SQLiteOpenHelper> ref : dbHelpers.values()) {
				SQLiteOpenHelper helper = ref.get();
				if (helper != null) {
					helper.close();
				}
			}
			dbHelpers.clear();
			return false;
		}
		// The single | runs both mkdirs even when the first succeeds; since mkdirs returns false
		// for folders that already exist, isDirectory then decides, e.g. both folders present
		// gives false | false, then true from isDirectory.
		return getProductDir().mkdirs() | getMusicDir().mkdirs() || getProductDir().isDirectory();
	}

	public File getProductDir() {
		return productDir;
	}

	public File getMusicDir() {
		return new File(getBaseDir(), "music");
	}

	public File getStorageDb() {
		return new File(getBaseDir(), "storage.db");
	}

	public File getConfigDb() {
		return new File(getBaseDir(), "mmsconfig.db");
	}
}
