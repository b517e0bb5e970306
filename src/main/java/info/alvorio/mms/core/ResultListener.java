/*
 * Callback for a refresh; the inventory is null when loading failed.
 */
package info.alvorio.mms.core;

public interface ResultListener {
	void onResult(InventoryResult result, Inventory inventory);
}
