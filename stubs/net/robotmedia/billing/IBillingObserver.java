// Stand-in for AndroidBillingLibrary (net.robotmedia.billing) IBillingObserver: the callbacks the app implements.
package net.robotmedia.billing;

import android.app.PendingIntent;

import net.robotmedia.billing.model.Transaction;

public interface IBillingObserver {
    void onBillingChecked(boolean supported);

    void onSubscriptionChecked(boolean supported);

    void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

    void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    void onTransactionsRestored();
}
