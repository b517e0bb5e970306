/*
 * Opens MMSWebUploadActivity from the tab activity with an explicit intent on any click of the
 * view it is attached to.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.view.View;

class MmsWebClickListener implements View.OnClickListener {

  final MMSTabActivity tabActivity;

  MmsWebClickListener(MMSTabActivity inTabActivity) {
    tabActivity = inTabActivity;
  }

  @Override
  public void onClick(View view) {
    Intent intent = new Intent();
    intent.setClass(tabActivity, MMSWebUploadActivity.class);
    tabActivity.startActivity(intent);
  }
}
