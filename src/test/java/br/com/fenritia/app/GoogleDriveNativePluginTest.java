/*
 * Drives the GoogleDriveNative plugin from end to end under Robolectric. Page posts connect,
 * status, disconnect and request calls. The stubbed AuthorizationClient hands out tokens through
 * its consent screen. DriveServer answers the Drive calls over HTTPS. Connection state is read
 * back from the fenritia_google_drive preferences, where connecting saves a connected_ flag and an
 * email_ value under the app's account id. The stub's grants and the server's files last for the
 * whole process, and each test uses its own account ids and Google emails, so what one test leaves
 * behind does not meet another.
 */
package br.com.fenritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.sun.net.httpserver.Headers;

import drive.DriveServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveNativePluginTest {
    /**
     * The Drive v3 files collection: listing uses it as is, and reading a file appends "/" + id.
     */
    private static final String FILES = "https://www.googleapis.com/drive/v3/files";
    private final Page page = new Page();
    private final SharedPreferences saved = RuntimeEnvironment.getApplication()
        .getSharedPreferences("fenritia_google_drive", Context.MODE_PRIVATE);
    /** Google's side of the grants. */
    private final AuthorizationClient google = Identity.getAuthorizationClient(page.activity);

    /**
     * Accounts of type com.google are the ones the consent stub looks up in AccountManager.
     */
    private static Account googleAccount(String email) {
        return new Account(email, "com.google");
    }

    /**
     * Puts the account on the shadow AccountManager, where ConsentActivity finds a device account
     * to grant when a request names none.
     */
    private void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(page.activity)).addAccount(googleAccount(email));
    }

    /**
     * Sends a method whose only option is accountId, and waits for its answer. The id is pasted
     * into the JSON as is, so it must hold no quote or backslash.
     */
    private String call(String methodName, String accountId) throws Exception {
        return page.call("GoogleDriveNative", methodName, "{\"accountId\":\"" + accountId + "\"}");
    }

    /** The page's request, with the body "Olá\nmundo" as text/plain. */
    private String request(String accountId, String url, String method) throws Exception {
        // The body is escaped once for Java and once for JSON, so the plugin receives a real
        // newline. The method goes through as written, and the tests' lower-case "post" and "get"
        // succeeding show that the plugin accepts either case.
        return page.call("GoogleDriveNative", "request", "{\"accountId\":\"" + accountId + "\",\"request\":{\"url\":\"" + url +
            "\",\"method\":\"" + method + "\",\"body\":\"Olá\\nmundo\",\"headers\":{\"Content-Type\":\"text/plain\"}}}");
    }

    /**
     * Cuts the JSON between the first '(' and the last ')' of the bridge's script and returns its
     * data object. For an answer of the form f({"callbackId":"3","data":{"ok":true}}), this gives
     * {"ok":true}.
     */
    private static JSONObject data(String answer) throws Exception {
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')'))).getJSONObject("data");
    }

    @Test
    public void connectGrantsThroughTheConsentScreenAndSavesTheAccount() throws Exception {
        addGoogleAccount("ana@gmail.com");

        // Page.connect posts the call, runs the consent screen that the plugin launched, then
        // waits. The stub grants the only Google account on the device.
        String answer = page.connect("a1");

        assertTrue(answer.contains("\"conectado\":true,\"email\":\"ana@gmail.com\""));
        assertTrue(saved.getBoolean("connected_a1", false));
        assertEquals("ana@gmail.com", saved.getString("email_a1", ""));
        // Once granted, connect answers at once, with no consent screen.
        Object launch = shadowOf(page.activity).getLastIntentSenderRequest();
        assertTrue(call("connect", "a1").contains("\"conectado\":true"));
        assertSame(launch, shadowOf(page.activity).getLastIntentSenderRequest());
    }

    @Test
    public void connectRejectsWhatItCannotDo() throws Exception {
        // An empty account id is answered through call alone, with no consent screen run.
        assertTrue(call("connect", "").contains("Conta Fenritia não informada."));

        // No Google account on the device: the consent screen is cancelled.
        String first = page.post("GoogleDriveNative", "connect", "{\"accountId\":\"a2\"}");
        // While a2's first connect still waits on its screen, a second connect is refused.
        assertTrue(call("connect", "a2").contains("Já existe uma conexão com o Google em andamento."));
        // The pending first call answers only after its launch result is dispatched, so
        // answerLaunch must come before reading it.
        page.answerLaunch();
        assertTrue(page.answer(first).contains("Conexão com o Google cancelada."));
        // A cancelled connect saves no connected flag for that id.
        assertFalse(saved.getBoolean("connected_a2", false));

        addGoogleAccount("bia@gmail.com");
        // A cancel leaves nothing that blocks a later retry for the same id.
        assertTrue(page.connect("a2").contains("\"email\":\"bia@gmail.com\""));
    }

    @Test
    public void statusIsConnectedOnlyWithTheSavedFlagAndAGrant() throws Exception {
        // An id that never connected reports false with an empty email, not an error.
        assertTrue(call("status", "nobody").contains("\"conectado\":false,\"email\":\"\""));
        addGoogleAccount("caio@gmail.com");
        page.connect("a3");

        assertTrue(call("status", "a3").contains("\"conectado\":true,\"email\":\"caio@gmail.com\""));
        // This drops only the stub's grant and leaves the saved connected_a3 flag in place, yet
        // status turns false.
        google.revokeAccess(RevokeAccessRequest.builder().setAccount(googleAccount("caio@gmail.com")).build());
        assertTrue(call("status", "a3").contains("\"conectado\":false"));
    }

    @Test
    public void disconnectRevokesAndForgetsOnlyThatAccount() throws Exception {
        addGoogleAccount("duda@gmail.com");
        page.connect("a4");
        // b4 already knew its Google account, so its consent is asked of that account.
        saved.edit().putString("email_b4", "edu@gmail.com").apply();
        // The consent stub grants the account named in its intent without checking the device, so
        // b4 gets the saved email's grant even though only a4's account is installed.
        page.connect("b4");

        assertTrue(call("disconnect", "a4").contains("\"success\":true"));

        // Both of a4's keys are removed, not just set to false.
        assertFalse(saved.contains("connected_a4") || saved.contains("email_a4"));
        assertTrue(call("status", "a4").contains("\"conectado\":false"));
        // b4 keeps its flag, its email and its grant, so disconnect touched only a4.
        assertTrue(call("status", "b4").contains("\"conectado\":true,\"email\":\"edu@gmail.com\""));
    }

    @Test
    public void requestSendsDriveRequestsWithTheAccountsToken() throws Exception {
        // start creates the server once per JVM; later calls find it running. Its file store and
        // request log carry over between tests.
        DriveServer.start();
        addGoogleAccount("eva@gmail.com");
        page.connect("a5");

        // The upload URL reaches DriveServer as a POST to /upload/drive/v3/files. The server
        // stores the body under a new random id and answers 200.
        JSONObject created = data(request("a5", "https://www.googleapis.com/upload/drive/v3/files?uploadType=media", "post"));

        assertTrue(created.getBoolean("ok") && created.getInt("status") == 200);
        // Asks the stub again for this account's grant. An empty scope list is always contained in
        // the granted ones, so it returns the very token the plugin holds, with no consent screen.
        String token = google.authorize(AuthorizationRequest.builder().setRequestedScopes(List.of())
            .setAccount(googleAccount("eva@gmail.com")).build()).getResult().getAccessToken();
        // The newest entry in the log is the upload, whose headers must carry that token and the
        // page's Content-Type.
        Headers seen = DriveServer.REQUESTS.get(DriveServer.REQUESTS.size() - 1);
        assertEquals("Bearer " + token, seen.getFirst("Authorization"));
        assertEquals("text/plain", seen.getFirst("Content-Type"));
        // texto is the server's raw body, here {"id":"…","mimeType":"text/plain"}, so it is parsed
        // again to get the id.
        String id = new JSONObject(created.getString("texto")).getString("id");
        // The listing returns every stored file, including those from other tests, so it is only
        // checked to contain this id.
        assertTrue(data(request("a5", FILES, "GET")).getString("texto").contains(id));
        // alt=media returns the stored content, so the accented text and its newline must come
        // back unchanged in UTF-8.
        assertEquals("Olá\nmundo", data(request("a5", FILES + "/" + id + "?alt=media", "get")).getString("texto"));
    }

    @Test
    public void requestRejectsWhatItMayNotSend() throws Exception {
        DriveServer.start();
        addGoogleAccount("rui@gmail.com");
        page.connect("a6");

        // A missing file still comes back as data, with ok false, status 404 and the server's
        // error JSON in texto.
        JSONObject missing = data(request("a6", FILES + "/nada", "GET"));
        assertTrue(!missing.getBoolean("ok") && missing.getInt("status") == 404);
        assertTrue(missing.getString("texto").contains("\"code\":404"));
        // Counts the requests that reached the server, so the next two calls can be shown to stop
        // inside the plugin.
        int reached = DriveServer.REQUESTS.size();
        assertTrue(request("a6", "http://www.googleapis.com/drive/v3/files", "GET").contains("não permitido."));
        assertTrue(request("a6", "https://example.org/drive/v3/files", "GET").contains("não permitido."));
        // Neither plain http nor another host added a request to the log.
        assertEquals(reached, DriveServer.REQUESTS.size());
        assertTrue(request("", FILES, "GET").contains("Conta Fenritia não informada."));
        // a7 never connected, so it gets the first-connect message.
        assertTrue(request("a7", FILES, "GET").contains("Conecte sua conta Google"));
        google.revokeAccess(RevokeAccessRequest.builder().setAccount(googleAccount("rui@gmail.com")).build());
        // a6 keeps its saved flag but has lost its grant, and gets the reconnect message instead.
        assertTrue(request("a6", FILES, "GET").contains("Conecte novamente sua conta"));
    }
}
