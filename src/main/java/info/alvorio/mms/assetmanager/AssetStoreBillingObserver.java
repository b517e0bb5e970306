package info.alvorio.mms.assetmanager;

import android.app.Activity;

/**
 * Billing observer for the asset store. Every callback is empty, so billing events cause no action
 * here.
 */
class AssetStoreBillingObserver extends net.robotmedia.billing.helper.b_2 {
    final AssetStoreActivity activity;

    AssetStoreBillingObserver(AssetStoreActivity activity, Activity activity1) {
        super(activity1);
        this.activity = activity;
    }

    @Override
    public void a(boolean supported) {

    }

    @Override
    public void a(final String restoredProductId, net.robotmedia.billing.a.d_2 transaction) {
    }

    @Override
    public void b(boolean supported) {

    }

    @Override
    public void a(String productId, net.robotmedia.billing.k e) {
    }
}
