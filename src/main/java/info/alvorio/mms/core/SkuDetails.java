/*
 * Parses a JSON sku description into fields and keeps the raw JSON for toString along with the
 * source key. optString turns missing fields into empty strings. Malformed JSON throws
 * JSONException from the constructor.
 */
package info.alvorio.mms.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String json;
	String productId;
	String type;
	String price;
	String title;
	String description;
	String sourceKey;
	
	public SkuDetails(String sourceKey, String jsonSkuDetails) throws JSONException {
		this.sourceKey = sourceKey;
		this.json = jsonSkuDetails;
		JSONObject o = new JSONObject(json);
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getProductId() {
		return productId;
	}
	
	@Override
	public String toString(){
		return "SkuDetails:" + json;
	}
}
