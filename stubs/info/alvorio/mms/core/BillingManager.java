// Stand-in for the in-app billing service client. There is no store here: the inventory is empty
// and every purchase flow ends unpaid.
package info.alvorio.mms.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BillingManager {
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	final Context context;
	final Handler handler = new Handler(Looper.getMainLooper());
	boolean cancelled;

	public BillingManager(Context context) {
		this.context = context;
	}

	public void queryInventory(ResultListener listener) {
		new Thread(new InventoryRefreshTask(this, true, null, listener, handler)).start();
	}

	Inventory loadInventory(boolean reload, List skus) throws InventoryException {
		return new Inventory();
	}

	void finishRefresh() {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		if (listener != null) {
			listener.onPurchases(new InventoryResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
		}
	}

	public void startPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		launchPurchaseFlow(activity, sku, requestCode, listener);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
