/*
 * On click, starts MMSBillingService through an explicit intent with no action or extras, using
 * the BillingActivity as context; each click calls startService again.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.view.View;

import info.alvorio.mms.billingmanager.MMSBillingService;

class StartBillingServiceListener implements View.OnClickListener {
    final BillingActivity activity;

    StartBillingServiceListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent();
        intent.setClass(activity, MMSBillingService.class);
        activity.startService(intent);
    }
}
