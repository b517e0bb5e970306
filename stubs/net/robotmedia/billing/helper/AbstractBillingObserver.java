// Stand-in for AndroidBillingLibrary (net.robotmedia.billing.helper) AbstractBillingObserver: an observer bound
// to an activity that starts a purchase intent it is given and notes that transactions were restored.
package net.robotmedia.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import net.robotmedia.billing.IBillingObserver;

public abstract class AbstractBillingObserver implements IBillingObserver {
    protected Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
        try {
            activity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // the library logs and drops a failed start
        }
    }

    @Override
    public void onTransactionsRestored() {
        // Written to the activity's own preferences here; the library uses the app's default
        // shared preferences.
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
                .putBoolean("net.robotmedia.billing.transactionsRestored", true).commit();
    }
}
