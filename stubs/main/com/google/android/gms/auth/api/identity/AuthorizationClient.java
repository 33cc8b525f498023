/*
 * Stand-in for Google Identity's AuthorizationClient, served by Google Play services on a device,
 * which can't run here. Grants live in memory for the whole process. A request whose account holds
 * a grant of every scope gets its token; any other gets a resolution that opens ConsentActivity.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class AuthorizationClient {
    static final String GOOGLE = "com.google";
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_SCOPES = "scopes";
    private static final String EXTRA_TOKEN = "token";
    /** By the Google account's name. */
    private static final Map<String, Grant> GRANTS = new ConcurrentHashMap<>();

    private record Grant(String token, List<String> scopes) {}

    private final Activity activity;

    AuthorizationClient(Activity activity) {
        this.activity = activity;
    }

    private static ArrayList<String> uris(List<Scope> scopes) {
        return scopes.stream().map(Scope::getScopeUri).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Answers at once with an already completed Task built from the in-memory grants. The real
     * client asks Google Play services asynchronously, and its Task can fail with an ApiException.
     */
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String name = request.account == null ? null : request.account.name;
        Grant grant = name == null ? null : GRANTS.get(name);
        if (grant != null && grant.scopes().containsAll(uris(request.scopes))) {
            return Tasks.forResult(new AuthorizationResult(grant.token(), name, null));
        }
        Intent consent = new Intent(activity, ConsentActivity.class)
            .putExtra(EXTRA_ACCOUNT, name)
            .putStringArrayListExtra(EXTRA_SCOPES, uris(request.scopes));
        PendingIntent pendingIntent = PendingIntent.getActivity(
            activity, 0, consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(new AuthorizationResult(null, null, pendingIntent));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        String token = data.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            throw new ApiException(com.google.android.gms.common.api.Status.RESULT_INTERNAL_ERROR);
        }
        return new AuthorizationResult(token, data.getStringExtra(EXTRA_ACCOUNT), null);
    }

    public Task<Void> revokeAccess(RevokeAccessRequest request) {
        GRANTS.remove(request.account.name);
        return Tasks.forResult(null);
    }

    /** The consent screen: grants the request's account, else the device's first Google account. */
    public static class ConsentActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String name = getIntent().getStringExtra(EXTRA_ACCOUNT);
            Account[] accounts = AccountManager.get(this).getAccountsByType(GOOGLE);
            if (name == null && accounts.length > 0) {
                name = accounts[0].name;
            }
            if (name == null) {
                setResult(RESULT_CANCELED);
            } else {
                String token = UUID.randomUUID().toString();
                GRANTS.put(name, new Grant(token, getIntent().getStringArrayListExtra(EXTRA_SCOPES)));
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_ACCOUNT, name));
            }
            finish();
        }
    }
}
