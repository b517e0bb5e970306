/*
 * Handles the decline button of the community prompt by setting the showGooglePlusDialog flag to
 * false in default preferences. After either answer, the flag records that the prompt should not
 * appear again.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class GooglePlusDeclineListener implements DialogInterface.OnClickListener {

  final GooglePlusDialogFragment fragment;

  GooglePlusDeclineListener(GooglePlusDialogFragment inFragment) {
    fragment = inFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    SharedPreferences cache = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    SharedPreferences.Editor editor = cache.edit();
    editor.putBoolean("showGooglePlusDialog", false);
    // commit blocks until the value is stored.
    editor.commit();
  }

}
