// Stand-in for the app's Google sign-in helper (Google Play services sign-in, not to be had here).
// Signed out until the user signs in: signing in takes the account the user picks in Android's account
// chooser (AccountManager) and checks no token. The signed-in account is kept under the
// "googleplusaccount" preference, which the billing service reads.
package info.alvorio.mms.assetmanager;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class AuthManager {
    final Activity activity;
    final String[] scopes;
    final GoogleApiClient client = new GoogleApiClient();

    AuthManager(Activity activity, String[] scopes) {
        this.activity = activity;
        this.scopes = scopes;
    }

    /** A helper that connects once the caller's onCreate is done, as a client started with its screen. */
    public static AuthManager create(Activity activity, String[] scopes) {
        final AuthManager manager = new AuthManager(activity, scopes);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!manager.activity.isFinishing()) {
                    manager.connect();
                }
            }
        });
        return manager;
    }

    /** A helper the caller connects itself. */
    public static AuthManager getInstance(Activity activity, String[] scopes) {
        return new AuthManager(activity, scopes);
    }

    public GoogleApiClient getClient() {
        return client;
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public String getAccountName() {
        String account = PreferencesActivity.getGooglePlusAccount(activity);
        return account.length() == 0 ? null : account;
    }

    public boolean isSignedIn() {
        return getAccountName() != null;
    }

    public boolean isAuthorized() {
        return isSignedIn();
    }

    /** Connects the signed-in account (SignInListener hears it) or fails (the connection-failed listener hears it). */
    public void connect() {
        String account = getAccountName();
        if (account != null) {
            client.connect(account);
            if (activity instanceof SignInListener) {
                ((SignInListener) activity).onSignedIn(client);
            }
        } else {
            client.disconnect();
            if (activity instanceof GoogleApiClient.OnConnectionFailedListener) {
                ((GoogleApiClient.OnConnectionFailedListener) activity)
                        .onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            }
            if (activity instanceof OnConnectionFailedListener) {
                ((OnConnectionFailedListener) activity).onPlusConnectionFailed(client);
            }
        }
    }

    /** Opens the account chooser; the answer comes back to the activity under requestCode. */
    public void signIn(int requestCode) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
                null, null, null, null);
        activity.startActivityForResult(intent, requestCode);
    }

    public void requestAuthorization(int requestCode) {
        signIn(requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
            PreferencesActivity.setGooglePlusAccount(activity, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            connect();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    public void signOut() {
        PreferencesActivity.setGooglePlusAccount(activity, "");
        client.disconnect();
    }
}
