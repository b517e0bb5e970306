/*
 * Runnable posted by InventoryRefreshTask that calls the task's listener with the result and
 * inventory on the handler's thread.
 */
package info.alvorio.mms.core;

class ResultDispatcher implements Runnable {
	final InventoryRefreshTask task;
	final InventoryResult result;
	final Inventory inventory;
	
	ResultDispatcher(InventoryRefreshTask task, InventoryResult result,
			Inventory inventory){
			this.task = task;
			this.result = result;
			this.inventory = inventory;
	}

	@Override
	public void run() {
		task.listener.onResult(result, inventory);
	}
	
}
