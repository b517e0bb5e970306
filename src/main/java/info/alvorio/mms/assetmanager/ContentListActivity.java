/*
 * Wraps FileListFragment in a full-screen activity and passes the launching intent's extras to it
 * as fragment arguments.
 */
package info.alvorio.mms.assetmanager;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.logging.Logger;

/** This is the activity to show the file list fragment. */
public class ContentListActivity extends SherlockFragmentActivity {
    /** The Logger object. */
    private static final Logger logger = Logger.getLogger(ContentListActivity.class.getName());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        // When external storage is unavailable, onCreate stops here and no fragment is added.
        if(! StorageChecker.checkExternalStorage(this, true)) {
            return;
        }

        // On recreation the fragment manager restores the earlier fragment itself; adding another
        // here would put a duplicate over it.
        if(savedInstanceState == null) {
            FileListFragment fragment = new FileListFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            fm .beginTransaction()
               .add(android.R.id.content, fragment)
               .commit();
        }
    }
    @Override
    public void onStart() {
        // Analytics tracking follows the activity's visible lifetime.
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
