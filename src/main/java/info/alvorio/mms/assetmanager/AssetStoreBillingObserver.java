/*
 * Receives billing events from the robotmedia billing helper for the asset store; each of the four
 * callback overrides has an empty body, so no billing check, purchase-state change or purchase
 * response changes any state here.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;

class AssetStoreBillingObserver extends net.robotmedia.billing.helper.AbstractBillingObserver {
    final AssetStoreActivity activity;

    /**
     * activity1 goes to the superclass constructor, while activity is only stored in the field.
     */
    AssetStoreBillingObserver(AssetStoreActivity activity, Activity activity1) {
        super(activity1);
        this.activity = activity;
    }

    @Override
    public void onBillingChecked(boolean supported) {

    }

    @Override
    public void onPurchaseStateChanged(final String restoredProductId, net.robotmedia.billing.model.Transaction.PurchaseState transaction) {
    }

    @Override
    public void onSubscriptionChecked(boolean supported) {

    }

    @Override
    public void onRequestPurchaseResponse(String productId, net.robotmedia.billing.BillingRequest.ResponseCode e) {
    }
}
