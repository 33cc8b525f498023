/*
 * Links a Google account to each Fenritia account id and makes Drive HTTP calls on the app's
 * behalf. connect asks for the scopes without showing anything first. If Google needs the user,
 * connect keeps the call pending, opens the consent screen, and finishes the call in the
 * activity-result handler. status and request repeat that silent authorization for an account that
 * was already linked. request then gives the access token to executeDriveRequest, which checks the
 * target against a list of allowed URL prefixes and sends it on a single background thread.
 * disconnect revokes the scopes and removes the saved entries for that account.
 */
package br.com.fenritia.app;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Authorizes Drive file access for each Fenritia account id and sends Drive HTTP requests with
 * the resulting token. The connected flag and the last known email are stored per account id in
 * private preferences.
 */
@CapacitorPlugin(name = "GoogleDriveNative")
public class GoogleDriveNativePlugin extends Plugin {
    /**
     * Name of the preferences file. Inside it, keys are made per account id by emailKey and
     * connectionKey.
     */
    private static final String PREFS = "fenritia_google_drive";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * The same scope list is used to authorize and to revoke, so disconnect removes exactly what
     * connect asked for.
     */
    private static final List<Scope> SCOPES = Arrays.asList(
        new Scope("openid"),
        new Scope("email"),
        new Scope("https://www.googleapis.com/auth/drive.file")
    );

    /**
     * A single thread, so Drive requests run one at a time in the order they were submitted. It is
     * shut down in handleOnDestroy.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private AuthorizationClient authorizationClient;
    private ActivityResultLauncher<IntentSenderRequest> authorizationLauncher;
    /**
     * Set only while the consent screen is open, and read back in
     * handleAuthorizationActivityResult. Because of this, at most one interactive connect can be
     * in progress.
     */
    private PluginCall pendingConnectCall;
    /**
     * Account id that goes with pendingConnectCall. Both are set together and cleared together.
     */
    private String pendingAccountId;

    @Override
    public void load() {
        authorizationClient = Identity.getAuthorizationClient(getActivity());
        // The launcher is registered in load, so it exists before any connect call tries to launch
        // it.
        authorizationLauncher = getBridge().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::handleAuthorizationActivityResult
        );
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * For example, account id "abc" maps to the key "email_abc", and connectionKey maps it to
     * "connected_abc".
     */
    private String emailKey(String accountId) {
        return "email_" + accountId;
    }

    private String connectionKey(String accountId) {
        return "connected_" + accountId;
    }

    private String savedEmail(String accountId) {
        return preferences().getString(emailKey(accountId), "");
    }

    private boolean savedConnection(String accountId) {
        return preferences().getBoolean(connectionKey(accountId), false);
    }

    /**
     * When an email is saved, the request is tied to that Google account. When none is saved, the
     * authorization flow chooses the account.
     */
    private AuthorizationRequest requestFor(String accountId) {
        AuthorizationRequest.Builder requestBuilder =
            AuthorizationRequest.builder().setRequestedScopes(SCOPES);
        String email = savedEmail(accountId);
        if (!email.isEmpty()) {
            requestBuilder.setAccount(new Account(email, GOOGLE_ACCOUNT_TYPE));
        }
        return requestBuilder.build();
    }

    /**
     * Uses the sign-in email first, then the account name, then "" when neither is available.
     */
    private String resultEmail(AuthorizationResult result) {
        GoogleSignInAccount signInAccount = result.toGoogleSignInAccount();
        if (signInAccount == null) {
            return "";
        }
        if (signInAccount.getEmail() != null) {
            return signInAccount.getEmail();
        }
        Account account = signInAccount.getAccount();
        return account != null ? account.name : "";
    }

    /**
     * If no token comes back, the call is rejected and nothing is stored. On success the connected
     * flag is set. The email is written only when it is non-empty, so an email saved earlier is
     * not overwritten with "".
     */
    private void resolveConnected(PluginCall call, String accountId, AuthorizationResult result) {
        String token = result.getAccessToken();
        String email = resultEmail(result);
        if (token == null || token.isEmpty()) {
            call.setKeepAlive(false);
            call.reject("O Google não retornou uma autorização válida.");
            return;
        }

        SharedPreferences.Editor editor =
            preferences().edit().putBoolean(connectionKey(accountId), true);
        if (!email.isEmpty()) {
            editor.putString(emailKey(accountId), email);
        }
        editor.apply();

        // Releases the call that connect kept alive while the consent screen was open.
        call.setKeepAlive(false);
        JSObject response = new JSObject();
        response.put("conectado", true);
        response.put("email", email);
        call.resolve(response);
    }

    private void handleAuthorizationActivityResult(ActivityResult result) {
        // The pending fields are copied and cleared first, so a later connect can start even if
        // this result ends in a rejection.
        PluginCall call = pendingConnectCall;
        String accountId = pendingAccountId;
        pendingConnectCall = null;
        pendingAccountId = null;

        // A result that arrives with no connect pending is ignored.
        if (call == null) {
            return;
        }

        // A cancelled consent screen, or one that returns no data, rejects the call.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.setKeepAlive(false);
            call.reject("Conexão com o Google cancelada.");
            return;
        }

        try {
            // Parsing the returned intent can throw. The failure is reported as a rejection that
            // carries the cause.
            AuthorizationResult authorizationResult =
                authorizationClient.getAuthorizationResultFromIntent(result.getData());
            resolveConnected(call, accountId, authorizationResult);
        } catch (Exception error) {
            call.setKeepAlive(false);
            call.reject("Não consegui concluir a autorização do Google.", error);
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String accountId = call.getString("accountId", "");
        if (accountId.isEmpty()) {
            call.reject("Conta Fenritia não informada.");
            return;
        }

        // This early check is repeated inside the listener, because another connect may take the
        // slot before this authorize finishes.
        if (pendingConnectCall != null) {
            call.reject("Já existe uma conexão com o Google em andamento.");
            return;
        }

        authorizationClient.authorize(requestFor(accountId))
            .addOnSuccessListener(result -> {
                // When no resolution is needed, the scopes are already granted and the token is in
                // the result. The call resolves at once, with no screen shown.
                if (!result.hasResolution()) {
                    resolveConnected(call, accountId, result);
                    return;
                }

                PendingIntent pendingIntent = result.getPendingIntent();
                if (pendingIntent == null) {
                    call.reject("O Google não disponibilizou a tela de autorização.");
                    return;
                }

                if (pendingConnectCall != null) {
                    call.reject("Já existe uma conexão com o Google em andamento.");
                    return;
                }

                pendingConnectCall = call;
                pendingAccountId = accountId;
                // Keeps the call alive until handleAuthorizationActivityResult settles it.
                call.setKeepAlive(true);
                IntentSenderRequest request =
                    new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                authorizationLauncher.launch(request);
            })
            .addOnFailureListener(error ->
                call.reject("Não consegui abrir a autorização do Google.", error)
            );
    }

    @PluginMethod
    public void status(PluginCall call) {
        String accountId = call.getString("accountId", "");
        // For an empty id, the preferences are read under the keys "email_" and "connected_". The
        // saved-connection check then sends it into the not-connected reply.
        String email = savedEmail(accountId);
        if (accountId.isEmpty() || !savedConnection(accountId)) {
            JSObject result = new JSObject();
            result.put("conectado", false);
            result.put("email", "");
            call.resolve(result);
            return;
        }

        authorizationClient.authorize(requestFor(accountId))
            .addOnSuccessListener(result -> {
                // Counts as connected only when authorization succeeds without UI and returns a
                // token. status never opens the consent screen, and an authorization failure
                // resolves as not connected instead of rejecting.
                boolean connected = !result.hasResolution() && result.getAccessToken() != null;
                JSObject response = new JSObject();
                response.put("conectado", connected);
                response.put("email", connected ? email : "");
                call.resolve(response);
            })
            .addOnFailureListener(error -> {
                JSObject response = new JSObject();
                response.put("conectado", false);
                response.put("email", "");
                call.resolve(response);
            });
    }

    private void authorizeForRequest(PluginCall call, String accountId) {
        // Accounts that were never connected are rejected before Google is contacted.
        if (!savedConnection(accountId)) {
            call.reject("Conecte sua conta Google nas configurações.");
            return;
        }

        authorizationClient.authorize(requestFor(accountId))
            .addOnSuccessListener(result -> {
                // If a resolution is needed, the grant was lost or revoked. The user is asked to
                // reconnect, because no consent screen is opened from here.
                if (result.hasResolution() || result.getAccessToken() == null) {
                    call.reject("Conecte novamente sua conta Google nas configurações.");
                    return;
                }
                executeDriveRequest(call, result.getAccessToken());
            })
            .addOnFailureListener(error ->
                call.reject("Não consegui autorizar o acesso ao Google Drive.", error)
            );
    }

    @PluginMethod
    public void request(PluginCall call) {
        String accountId = call.getString("accountId", "");
        if (accountId.isEmpty()) {
            call.reject("Conta Fenritia não informada.");
            return;
        }
        authorizeForRequest(call, accountId);
    }

    private boolean allowedUrl(String url) {
        return url.startsWith("https://www.googleapis.com/drive/") ||
            url.startsWith("https://www.googleapis.com/upload/drive/") ||
            url.startsWith("https://www.googleapis.com/oauth2/");
    }

    private void executeDriveRequest(PluginCall call, String token) {
        // Reads url, method (default GET, upper-cased), body and headers from the nested "request"
        // object. A missing object gives an empty config, so url is "" and is rejected below.
        JSObject requestConfig = call.getObject("request", new JSObject());
        String url = requestConfig.getString("url", "");
        String method = requestConfig.getString("method", "GET").toUpperCase();
        String body = requestConfig.getString("body", null);
        JSONObject headers = requestConfig.optJSONObject("headers");

        // The URL is checked on the calling thread, before any network work is queued.
        if (!allowedUrl(url)) {
            call.reject("Endereço do Google Drive não permitido.");
            return;
        }

        // The network I/O runs on the executor, because Android does not allow network calls on
        // the main thread.
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // Only Content-Type is copied from the caller's headers. Any other header the
                // caller supplies is not sent.
                if (headers != null && headers.has("Content-Type")) {
                    connection.setRequestProperty(
                        "Content-Type",
                        headers.optString("Content-Type", "application/json")
                    );
                }

                // A body is written only when it is non-empty and the method is not GET. It is
                // encoded as UTF-8.
                if (body != null && !body.isEmpty() && !"GET".equals(method)) {
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }

                int statusCode = connection.getResponseCode();
                // For 2xx and 3xx responses the text is read from the normal stream; for other
                // codes it comes from the error stream, which may be null and then reads as "". ok
                // is true only for 2xx, so a 404 returns ok false, status 404 and the error text.
                InputStream inputStream = statusCode >= 200 && statusCode < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                String text = readStream(inputStream);

                JSObject result = new JSObject();
                result.put("ok", statusCode >= 200 && statusCode < 300);
                result.put("status", statusCode);
                result.put("texto", text);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Falha ao acessar o Google Drive.", error);
            } finally {
                // The connection is released in finally, whether the request resolved or was
                // rejected.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * A null stream yields "". The text keeps its line breaks.
     */
    private String readStream(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.UTF_8)
        )) {
            // Reads in chunks of 8192 characters until read returns -1. Closing the reader also
            // closes the underlying stream.
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String accountId = call.getString("accountId", "");
        String email = savedEmail(accountId);
        // If there is nothing saved for the account, there is nothing to revoke, and the call
        // resolves.
        if (accountId.isEmpty() || !savedConnection(accountId)) {
            call.resolve();
            return;
        }

        // Revoking needs an account email. Without one, only the connected flag is removed
        // locally.
        if (email.isEmpty()) {
            preferences().edit().remove(connectionKey(accountId)).apply();
            call.resolve();
            return;
        }

        RevokeAccessRequest request = RevokeAccessRequest.builder()
            .setAccount(new Account(email, GOOGLE_ACCOUNT_TYPE))
            .setScopes(SCOPES)
            .build();
        authorizationClient.revokeAccess(request)
            .addOnCompleteListener(task -> {
                preferences()
                    .edit()
                    .remove(emailKey(accountId))
                    .remove(connectionKey(accountId))
                    .apply();
                call.resolve();
            });
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts the running request and discards any queued ones before the plugin is torn
        // down.
        networkExecutor.shutdownNow();
        super.handleOnDestroy();
    }
}
