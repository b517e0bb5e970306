/*
 * Hosts ConfigDetailFragment in the content area once the external storage check passes, and
 * reports visible periods to analytics from onStart and onStop.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.logging.Logger;

public class ConfigEditorActivity  extends SherlockFragmentActivity {
    /** The Logger object. */ 
    private static final Logger logger = Logger.getLogger(ConfigEditorActivity.class.getName());

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the returned intent and passes the result to super, which routes it on to the
        // fragment that started the request.
        logger.info("onActivityResult:data = " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info("onCreate");
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        if(! StorageChecker.checkExternalStorage(this, true)) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when the content container is empty; otherwise two would stack.
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        if(fragment == null) {
            fragment = new ConfigDetailFragment();
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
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
