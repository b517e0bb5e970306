/*
 * Hosts an AssetListFragment that receives this activity's intent extras as arguments, after
 * making sure external storage is mounted.
 */
package info.alvorio.mms.assetmanager;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

/** This is the activity to show the files of one installed product (extras productId and type). */
public class InstalledProductDetailActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        // When storage is missing, the alert from StorageChecker finishes the activity on OK, so
        // no fragment is added.
        if(! StorageChecker.checkExternalStorage(this, true)) {
            return;
        }

        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy.
        if(savedInstanceState == null) {
            AssetListFragment fragment = new AssetListFragment();
            // The intent extras become the fragment's arguments; it sets the result and finishes.
            fragment.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            fm .beginTransaction()
               .add(android.R.id.content, fragment)
               .commit();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with the activity's visible lifetime.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
