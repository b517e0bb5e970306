/*
 * Builds the yes/no prompt that invites the user to the community page. The yes listener opens the
 * page and clears the showGooglePlusDialog preference. The no listener only clears that
 * preference. Both listeners hold this fragment so they can reach its activity.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class GooglePlusDialogFragment extends SherlockDialogFragment {
  
  public static GooglePlusDialogFragment newInstance() {
    GooglePlusDialogFragment f = new GooglePlusDialogFragment();

    Bundle args = new Bundle();
    f.setArguments(args);

    return f;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.ic_dialog_info)
      .setTitle(R.string.app_name)
      .setMessage(R.string.google_plus_message)
      .setPositiveButton(android.R.string.yes, new GooglePlusAcceptListener(this))
      .setCancelable(false)
      .setNegativeButton(android.R.string.no, new GooglePlusDeclineListener(this)).create();
  }
  
}
