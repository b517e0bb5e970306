/*
 * Runs on each completion broadcast, success or failure alike, and asks the tab activity it was
 * built with to check installed versions first and then load products, in that order.
 */
package info.alvorio.mms.assetmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears VersionCheckService's completion broadcast and shows what it stored: the update dialog
 * and the featured products.
 */
class VersionCheckReceiver extends BroadcastReceiver {
    final MMSTabActivity tabActivity;

    VersionCheckReceiver(MMSTabActivity tabActivity) {
        this.tabActivity = tabActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        tabActivity.checkInstalledVersions();
        tabActivity.loadProducts();
    }
}
