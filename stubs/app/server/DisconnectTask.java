// Stand-in for the app's sign-in disconnect task (revokes Google sign-in, not to be had here): signs the
// account out behind a progress dialog and rebuilds the screen's menu.
package app.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import info.alvorio.mms.assetmanager.AuthManager;

public class DisconnectTask extends AsyncTask<String, Void, Void> {
    private final Activity activity;
    private final AuthManager authManager;
    private final ProgressDialog dialog;

    public DisconnectTask(Activity activity, AuthManager authManager, String title, String message) {
        this.activity = activity;
        this.authManager = authManager;
        dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        authManager.signOut();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        dialog.dismiss();
        activity.invalidateOptionsMenu();
    }
}
