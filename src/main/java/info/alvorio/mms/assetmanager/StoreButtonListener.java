/*
 * Opens the store screen from the tab activity's store button. It passes no productId extra,
 * unlike the product row handler.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.view.View;

class StoreButtonListener implements View.OnClickListener {
    
  final MMSTabActivity tabActivity;

  StoreButtonListener(MMSTabActivity inTabActivity) {
    tabActivity = inTabActivity;
  }

  @Override
  public void onClick(View view) {
    Intent intent = new Intent();
    intent.setClass(tabActivity, AssetStoreActivity.class);
    tabActivity.startActivity(intent);
  }
}
