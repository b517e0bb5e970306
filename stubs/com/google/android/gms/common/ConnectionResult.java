// Stand-in for Google Play services com.google.android.gms.common.ConnectionResult: the outcome of a
// failed connection, named by its error code.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    /**
     * The status code is dropped here, while the library's ConnectionResult keeps it for
     * getErrorCode.
     */
    public ConnectionResult(int statusCode) {
    }
}
