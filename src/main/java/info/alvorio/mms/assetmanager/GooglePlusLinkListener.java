/*
 * Opens the community page when the link view on the tab activity is tapped. Unlike the prompt's
 * accept listener, it leaves the showGooglePlusDialog preference unchanged.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class GooglePlusLinkListener implements View.OnClickListener {
    
  final MMSTabActivity tabActivity;

  GooglePlusLinkListener(MMSTabActivity inTabActivity) {
    tabActivity = inTabActivity;
  }

  @Override
  public void onClick(View view) {
    Uri uri = Uri.parse("https://community.example/communities/000000000000000000000");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    tabActivity.startActivity(intent);
  }
}
