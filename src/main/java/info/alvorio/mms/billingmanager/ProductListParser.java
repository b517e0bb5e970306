/*
 * Turns the server's product list, a JSON array of product objects, into BillingProduct instances
 * in array order.
 */
package info.alvorio.mms.billingmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListParser {

    private static final Logger logger = Logger.getLogger(ProductListParser.class.getName());

    /**
     * Every key is required. Any missing key or value that cannot be converted aborts the whole
     * parse with IllegalArgumentException, whose message is the input text, so no partial list is
     * returned. An empty array gives an empty list.
     */
    public static List<BillingProduct> parse(String productList) {
        List<BillingProduct> ret = new ArrayList();
        try {
            JSONArray items = new JSONArray(productList);
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                BillingProduct product = new BillingProduct();
                product.setProductId(item.getString("productId"));
                product.setVersion(item.getString("version"));
                product.setSerialNo(item.getInt("serialNo"));
                product.setDownloadKey(item.getString("downloadKey"));
                product.setExtractKey(item.getString("extractKey"));
                product.setDefaultName(item.getString("defaultName"));

                JSONArray languages = item.getJSONArray("languages");
                for (int j = 0; j < languages.length(); j++) {
                    JSONObject lang = languages.getJSONObject(j);
                    // Keyed by the entry's language code; a code repeated within one product keeps
                    // the last entry.
                    product.getLanguages().put(
                            lang.getString("language"), 
                            new LocalizedName(lang.getString("language"), lang.getString("name")));
                }
                ret.add(product);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(productList);
        }
        return ret;
    }
}
