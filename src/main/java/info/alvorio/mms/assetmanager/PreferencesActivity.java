/*
 * Static accessors over one shared preferences file, plus the settings screen that edits the same
 * file. Every getter and setter opens the file through getAppPreferences, and every setter commits
 * before returning; the screen loads its entries from an XML preference resource. The stored
 * values are a version number, a products string, two account names, a set of product ids to
 * download and a billing-sync flag.
 */
package info.alvorio.mms.assetmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class PreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {
	private static final Logger logger = Logger.getLogger(PreferencesActivity.class.getName());

	public static int getVersion(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		// Returns 0 until setVersion has stored a value.
		int version = prefs.getInt("version", 0);
		logger.info("version = " + version);
		return version;
	}

	public static void setVersion(Context context, int version) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		logger.info("setVersion " + version);
		edit.putInt("version", version);
		// commit writes synchronously, so a read made right after this call sees the new value.
		edit.commit();
	}
	
	public static String getProducts(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		// Defaults to "[]" when nothing has been stored.
		return prefs.getString("products", "[]");
	}

	public static void setProducts(Context context, String products) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("products", products);
		edit.commit();
	}
	
	public static String getGoogleAccount(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		// An empty string means no account is stored.
		return prefs.getString("googleaccount", "");
	}

	public static void setGoogleAccount(Context context, String userId) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("googleaccount", userId);
		edit.commit();
	}
	
	public static void setDownloadProducts(Context context, Set<String> productIds) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// Ids are joined with commas in the set's iteration order, so {"a","b"} can be stored as
		// "a,b". Ids must not contain commas, because getDownloadProducts splits on them.
		StringBuilder sbDelim = new StringBuilder();
		for (String productId : productIds) {
		    if (sbDelim.length() != 0) {
		        sbDelim.append(',');
		    }
		    sbDelim.append(productId);
		}
		
		String pids = sbDelim.toString();
		logger.info("setDownloadProductSet productIds = " + pids);
		edit.putString("downloadProducts", pids);
		edit.commit();
	}

	public static Set<String> getDownloadProducts(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		String productIds = prefs.getString("downloadProducts", "");
		// Splitting "" yields one empty piece, which the check below drops, so an unset value
		// gives an empty set; duplicate ids collapse in the HashSet.
		String [] productIdArray = productIds.split(",");
		Set<String> pids = new HashSet<String>();
		for (String pid : productIdArray) {
			if (!pid.equals("")) {
				pids.add(pid);
			}
		}
		logger.info("getDownloadProductSet productIds = " + productIds);
		return pids;
	}

	public static void setSyncBillingOrder(Context context, boolean sync) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("syncBillingOrder", sync);
		edit.commit();
		logger.info("syncBillingOrder " + sync);
	}
	
	public static boolean isSyncBillingOrder(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		// Defaults to true, so syncing stays on until it is set to false.
		return prefs.getBoolean("syncBillingOrder", true);
	}
	
	public static String getGooglePlusAccount(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		return prefs.getString("googleplusaccount", "");
	}

	/** The signed-in account, under the name the store download uses. */
	public static String getAccountEmail(Context context) {
		return getGooglePlusAccount(context);
	}

	public static void setGooglePlusAccount(Context context, String account) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("googleplusaccount", account);
		edit.commit();
		logger.info("setGooglePlusAccount " + account);
	}
	
	
	public static SharedPreferences getAppPreferences(Context context) {
		// MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
		// changed it.
		return context.getSharedPreferences(getPreferencesFileName(context), MODE_MULTI_PROCESS);
	}

	private static String getPreferencesFileName(Context c) {
		// This matches Android's default preferences file name, so the screen built from
		// R.xml.preferences and these accessors use the same values.
		return c.getPackageName() + "_preferences";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning true marks the click as handled.
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
