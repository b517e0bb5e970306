/*
 * Shows an alert whose message arrives through the fragment arguments; pressing OK closes the
 * hosting activity as cancelled.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ErrorDialogFragment3 extends SherlockDialogFragment {
  
  /**
   * The message is kept in the arguments bundle, not a field, so Android can restore it when it
   * recreates the fragment.
   */
  public static ErrorDialogFragment3 newInstance(String errorMsg) {
    ErrorDialogFragment3 f = new ErrorDialogFragment3();

    Bundle args = new Bundle();
    args.putString("errorMsg", errorMsg);
    f.setArguments(args);

    return f;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String errorMsg = getArguments().getString("errorMsg");
    Dialog d = new AlertDialog.Builder(getActivity())
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle(R.string.error_title)
      .setMessage(errorMsg)
      .setPositiveButton(android.R.string.ok, new ErrorDialogOkListener2(this))
      .create();
    return d;
  }
  
}
