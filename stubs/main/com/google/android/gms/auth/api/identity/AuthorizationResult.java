// Stand-in for Google Identity's authorization result. See AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.app.PendingIntent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Keeps only the token, email and resolution; the real result also offers getGrantedScopes and
 * getServerAuthCode.
 */
public final class AuthorizationResult {
    private final String accessToken;
    private final String email;
    private final PendingIntent pendingIntent;

    AuthorizationResult(String accessToken, String email, PendingIntent pendingIntent) {
        this.accessToken = accessToken;
        this.email = email;
        this.pendingIntent = pendingIntent;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public GoogleSignInAccount toGoogleSignInAccount() {
        return email == null ? null : GoogleSignInAccount.fromAccount(new Account(email, AuthorizationClient.GOOGLE));
    }
}
