// Stand-in for Google Play services com.google.android.gms.auth.GoogleAuthUtil (also called by the served
// google-api-client-android jar). Tokens come from Android's AccountManager for a "com.google" account on
// the device; an account that has none gets a fresh local token, which no server here checks.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = am.peekAuthToken(account, scope);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    am.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
