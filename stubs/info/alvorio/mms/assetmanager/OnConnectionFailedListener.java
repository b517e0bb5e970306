// Stand-in for the app's sign-in connection callback (Google sign-in, not to be had here). AuthManager
// calls it after every connect attempt, signed in or not; the screens check the sign-in state themselves.
package info.alvorio.mms.assetmanager;

import com.google.android.gms.common.api.GoogleApiClient;

public interface OnConnectionFailedListener {
    void onPlusConnectionFailed(GoogleApiClient client);
}
