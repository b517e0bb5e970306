/*
 * Routes a tap on a product row of the tab activity to a screen chosen by the productId in the
 * row's JSON. One fixed id always opens the store. A purchased product opens its installed-detail
 * screen. An unpurchased product opens a Drive download, a web page or the store download screen,
 * started for result with request code 2 so the tab activity can react when that screen returns.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

class ProductItemClickListener implements AdapterView.OnItemClickListener {
    
  final MMSTabActivity tabActivity;

  ProductItemClickListener(MMSTabActivity inTabActivity) {
    tabActivity = inTabActivity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onItemClick(AdapterView<?> a, View v, int position, long l) {
    // A row without productId throws JSONException, which is only logged, so the tap does nothing.
    try {
      final String productId = tabActivity.products[position].getString("productId");
      Intent intent;
      if (productId.equals("mms000001")) {
        intent = new Intent();
        intent.setClass(tabActivity, AssetStoreActivity.class);
        intent.putExtra("productId", productId);
        tabActivity.startActivity(intent);
      } else if (tabActivity.isProductPurchased(productId)) {
        intent = new Intent();
        intent.setClass(tabActivity, InstalledProductDetailActivity.class);
        intent.putExtra("productId", productId);
        tabActivity.startActivity(intent);
      } else {
        // The id prefix picks the target. gd_ ids open the Drive download screen with the prefix
        // removed from the file URL, so gd_abc becomes /file/d/abc. mms2 ids open the product web
        // page in a browser, and every other id goes to the store download screen.
        if (productId.startsWith("gd_")) {
          intent = new Intent(tabActivity, GoogleDriveDownloadActivity.class);
          intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId.substring("gd_".length())));
        } else if (productId.startsWith("mms2")) {
          intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(MMSApplication.baseUrl + "/product/" + productId));
        } else {
          intent = new Intent(tabActivity, MMSStoreDownloadActivity.class);
          intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId));
        }
        // Set for all three branches, so the two explicit intents also carry the VIEW action.
        intent.setAction(Intent.ACTION_VIEW);
        tabActivity.startActivityForResult(intent, 2);
      }
    } catch (JSONException ex) {
      Logger.getLogger(MMSTabActivity.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
