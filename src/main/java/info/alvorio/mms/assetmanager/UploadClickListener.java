/*
 * Keeps the MMSWebUploadActivity and on each click calls its authManager directly, so that field
 * must be set before clicks arrive.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;

/**
 * The sign-in button of the MMS web upload screen: starts sign-in with request code 0.
 */
class UploadClickListener implements View.OnClickListener {

  final MMSWebUploadActivity activity;

  UploadClickListener(MMSWebUploadActivity inActivity) {
    activity = inActivity;
  }

  @Override
  public void onClick(View view) {
    activity.authManager.signIn(0);
  }
}
