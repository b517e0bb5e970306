/*
 * Runnable that loads an inventory through BillingManager, marks the refresh finished and posts
 * the outcome through the given handler. Nothing is posted when the manager's cancelled flag is
 * set or no listener was given. A failed load posts the InventoryException's result with a null
 * inventory, and success uses result code 0.
 */
package info.alvorio.mms.core;

import android.os.Handler;

import java.util.List;

class InventoryRefreshTask implements Runnable {
	final boolean reload;
	final List skus;
	final Handler handler;
	final ResultListener listener;
    final BillingManager service;
    
    InventoryRefreshTask(BillingManager service, boolean reload, List skus, ResultListener listener, Handler handler) {
        this.service = service;
        this.reload = reload;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

	@Override
	public void run() {
		InventoryResult result = new InventoryResult(0, "Inventory refresh successful.");
		Inventory inventory = null;
        try {
			inventory = service.loadInventory(reload, skus);
		} catch (InventoryException e) {
			result = e.getResult();
		}
        // Runs after both success and failure, before the cancelled flag is read.
        service.finishRefresh(); 
        if (!service.cancelled && listener != null) { 
        	handler.post(new ResultDispatcher(this, result, inventory));
        }		
	}

}
