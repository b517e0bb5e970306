/*
 * Handles OK on the error dialog: it reports RESULT_CANCELED to whoever started the hosting
 * activity, then finishes that activity.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorDialogOkListener2 implements DialogInterface.OnClickListener {

  final ErrorDialogFragment3 dialog;

  ErrorDialogOkListener2(ErrorDialogFragment3 inDialog) {
    dialog = inDialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialog.getActivity().setResult(Activity.RESULT_CANCELED);
    dialog.getActivity().finish();
  }
  
}
