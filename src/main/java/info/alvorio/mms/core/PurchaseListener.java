/*
 * Callback receiving a purchase together with its InventoryResult.
 */
package info.alvorio.mms.core;

public interface PurchaseListener {
	void onPurchases(InventoryResult result, Purchase purchase);
}
