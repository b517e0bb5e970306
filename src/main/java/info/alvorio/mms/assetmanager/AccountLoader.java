/*
 * Links the signed-in Google account to a server session. It creates the activity's shared
 * ServerClient on first use and sends the account name from the API client to updateSession. It
 * then posts an InvalidateMenuTask to the activity's handler so the options menu is rebuilt. IO
 * and auth failures are only logged, and the menu is then left as it was.
 */
package info.alvorio.mms.assetmanager;

import app.server.ServerClient;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class AccountLoader implements Runnable {
    final SnapshotActivity activity;
    final com.google.android.gms.common.api.GoogleApiClient client;

    AccountLoader(SnapshotActivity activity, com.google.android.gms.common.api.GoogleApiClient client) {
        this.activity = activity;
        this.client = client;
    }



    @Override
    public void run() {
        try {
            // The client is stored on the activity, so later runs reuse the same instance.
            if (activity.serverClient == null) {
                activity.serverClient = new ServerClient();
            }
            SnapshotActivity.logger.info("accountName = " + com.google.android.gms.plus.Plus.AccountApi.getAccountName(client));
            activity.serverClient.updateSession(activity, com.google.android.gms.plus.Plus.AccountApi.getAccountName(client));
            // Posted rather than called directly, so invalidateOptionsMenu runs on the handler's
            // thread.
            activity.handler.post(new InvalidateMenuTask(this));
        } catch (IOException e) {
            Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE, null, e);
        } catch (com.google.android.gms.auth.UserRecoverableAuthException e) {
            Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE, null, e);
        } catch (com.google.android.gms.auth.GoogleAuthException e) {
            Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
