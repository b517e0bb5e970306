/*
 * Callback that receives the InventoryResult describing an error.
 */
package info.alvorio.mms.core;

public interface ErrorListener {
		void onError(InventoryResult result);
		}
