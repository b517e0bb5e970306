/*
 * On click, asks the robotmedia BillingController to restore past transactions, passing the
 * BillingActivity as a Context.
 */
package info.alvorio.mms.assetmanager;

import android.content.Context;
import android.view.View;

class RestoreBillingListener implements View.OnClickListener {
    final BillingActivity activity;

    RestoreBillingListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        net.robotmedia.billing.BillingController.restoreTransactions((Context)activity);
    }
}
