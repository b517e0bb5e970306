// Stand-in for the in-app billing service client. There is no store here: the inventory holds only
// the purchases a test's own call gives it, and every other purchase flow ends unpaid.
package info.alvorio.mms.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager {
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	final Context context;
	final Handler handler = new Handler(Looper.getMainLooper());
	boolean cancelled;
	/** The purchases the user made, by sku. */
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public BillingManager(Context context) {
		this.context = context;
	}

	public void queryInventory(ResultListener listener) {
		new Thread(new InventoryRefreshTask(this, true, null, listener, handler)).start();
	}

	Inventory loadInventory(boolean reload, List skus) throws InventoryException {
		Inventory inventory = new Inventory();
		for (Purchase purchase : purchases.values()) {
			inventory.addPurchase(purchase);
		}
		return inventory;
	}

	void finishRefresh() {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		if (listener != null) {
			Purchase purchase = purchases.get(sku);
			listener.onPurchases(purchase != null ? new InventoryResult(0, "Purchase successful.")
					: new InventoryResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), purchase);
		}
	}

	public void startPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		launchPurchaseFlow(activity, sku, requestCode, listener);
	}

	/** A test's own call: the user has paid for the purchase's sku (signed data as the store server reads it). */
	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
