/*
 * On click, requests a purchase of the fixed item id testitem1 through the robotmedia
 * BillingController, passing true and a null last argument.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;

class BuyTestItemListener implements View.OnClickListener {
    final BillingActivity activity;

    BuyTestItemListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        net.robotmedia.billing.BillingController.requestPurchase(activity, "testitem1", true, null);
    }
}
