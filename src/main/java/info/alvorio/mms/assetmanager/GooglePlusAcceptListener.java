/*
 * Handles the accept button of the community prompt. It opens the community page in whatever app
 * handles VIEW for that URI, then records in default preferences that the prompt should not be
 * shown again.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

class GooglePlusAcceptListener implements DialogInterface.OnClickListener {

  final GooglePlusDialogFragment fragment;

  GooglePlusAcceptListener(GooglePlusDialogFragment inFragment) {
    fragment = inFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Uri uri = Uri.parse("https://community.example/communities/000000000000000000000");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    fragment.getActivity().startActivity(intent);
    
    // Accepting clears the same showGooglePlusDialog flag that declining clears. commit writes it
    // synchronously, before the click returns.
    SharedPreferences cache = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
    SharedPreferences.Editor editor = cache.edit();
    editor.putBoolean("showGooglePlusDialog", false);
    editor.commit();

  }
  
}
