/*
 * Adds ZipListFragment to the content area once external storage is available.
 */
package info.alvorio.mms.assetmanager;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts ZipListFragment, the list of ZIP files in the Downloads folder (menu "install zip" of the
 * local tab).
 */
public class ZipListActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!StorageChecker.checkExternalStorage(this, true)) {
            return;
        }
        // Only on a fresh start: after a restore the fragment manager re-creates the fragment
        // itself, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ZipListFragment()).commit();
        }
    }
}
