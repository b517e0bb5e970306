/*
 * Holds sku details and purchases, each keyed by productId, so a later entry with the same
 * productId replaces the earlier one. getPurchases returns a new list on each call, and
 * findProductIds collects the productIds of purchases whose sku matches.
 */
package info.alvorio.mms.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map <String,SkuDetails> skuDetails = new HashMap<String,SkuDetails>();
	Map <String,Purchase>  purchases = new HashMap<String,Purchase>();
	
	Inventory(){
		
	}
	
    public List<Purchase> getPurchases(){
    	return new ArrayList<Purchase>(purchases.values());
    }
	
	List <String> findProductIds(String sku){
		List <String> ret = new ArrayList<String>();
		for (Purchase p : purchases.values()){
			if (p.getSku().equals(sku)){
				ret.add(p.getProductId());
			}
		}
		return ret;
	}
	
	void addPurchase(Purchase p){
		purchases.put(p.getProductId(),p);
	}
	
	void addSkuDetails(SkuDetails s){
		skuDetails.put(s.getProductId(),s);
	}
}
