// Stand-in for the app's sign-in callback (Google sign-in, not to be had here): onSignedIn(client) is
// called by AuthManager when a signed-in account connects.
package info.alvorio.mms.assetmanager;

import com.google.android.gms.common.api.GoogleApiClient;

public interface SignInListener {
    void onSignedIn(GoogleApiClient client);
}
