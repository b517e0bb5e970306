/*
 * Handles the refresh button by calling the tab activity's auth manager signIn with 0. Both
 * outcomes of the signed-in check make that same call.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;

class TabRefreshListener implements View.OnClickListener {
    
  final MMSTabActivity tabActivity;

  TabRefreshListener(MMSTabActivity inTabActivity) {
    tabActivity = inTabActivity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onClick(View view) {
    if (tabActivity.authManager.isSignedIn()) {
      tabActivity.authManager.signIn(0);
    } else {
      tabActivity.authManager.signIn(0);
    }
  }
}
