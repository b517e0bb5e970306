// Stand-in for the app's sign-in connection callback (Google sign-in, not to be had here). AuthManager
// calls it when a connect attempt fails because no account is signed in.
package info.alvorio.mms.assetmanager;

import com.google.android.gms.common.api.GoogleApiClient;

public interface OnConnectionFailedListener {
    void onPlusConnectionFailed(GoogleApiClient client);
}
