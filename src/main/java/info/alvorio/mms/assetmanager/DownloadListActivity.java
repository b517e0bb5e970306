/*
 * Wraps PurchasedProductListFragment in a full-screen activity; the launching intent's extras
 * become the fragment's arguments.
 */
package info.alvorio.mms.assetmanager;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.logging.Logger;

/** This is the activity to show the download list fragment. */
public class DownloadListActivity extends SherlockFragmentActivity {
    /** The Logger object. */
    private static final Logger logger = Logger.getLogger(DownloadListActivity.class.getName());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        // No fragment is added when the external storage check fails.
        if(! StorageChecker.checkExternalStorage(this, true)) {
            return;
        }

        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores it, so adding it again would duplicate it.
        if(savedInstanceState == null) {
            PurchasedProductListFragment fragment = new PurchasedProductListFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            fm .beginTransaction()
               .add(android.R.id.content, fragment)
               .commit();
        }
    }
    @Override
    public void onStart() {
        // Analytics tracking follows onStart and onStop.
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
