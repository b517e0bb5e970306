// Stand-in for Google Play services com.google.android.gms.common.api.GoogleApiClient: a client that is
// connected while an account is signed in. The sign-in stand-in (AuthManager) connects it.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * The library builds its client through a Builder and connects without an account name.
 */
public class GoogleApiClient {
    private String accountName;

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Connects the client for the signed-in account; null disconnects it. */
    public void connect(String accountName) {
        this.accountName = accountName;
    }

    public void disconnect() {
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /** The signed-in account, for the Plus account stand-in; null while disconnected. */
    public String getAccountName() {
        return accountName;
    }
}
