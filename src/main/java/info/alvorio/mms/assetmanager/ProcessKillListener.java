/*
 * One listener class serves both fatal and harmless dialogs. The flag fixed at construction
 * decides whether a click ends the whole process, which skips the usual activity teardown.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.os.Process;

/** DialogInterface.OnClickListenerに使用。killOnClickがtrueの場合、アプリケーションのプロセスを強制的に終了する
*/
final class ProcessKillListener implements DialogInterface.OnClickListener {
  final boolean killOnClick;

  ProcessKillListener(boolean killOnClick) {
    this.killOnClick = killOnClick;
  }
  

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (killOnClick) {
      Process.killProcess(Process.myPid());
    }
  }
}
