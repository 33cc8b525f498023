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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveNativePluginTest {
    private final Page page = new Page();
    private final SharedPreferences saved = RuntimeEnvironment.getApplication()
        .getSharedPreferences("fenritia_google_drive", Context.MODE_PRIVATE);

    private void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
            .addAccount(new Account(email, "com.google"));
    }

    /** Connects the account id through the consent screen; returns the answer. */
    private String connect(String accountId) throws Exception {
        String id = page.post("GoogleDriveNative", "connect", "{\"accountId\":\"" + accountId + "\"}");
        page.answerLaunch();
        return page.answer(id);
    }

    private String status(String accountId) throws Exception {
        return page.call("GoogleDriveNative", "status", "{\"accountId\":\"" + accountId + "\"}");
    }

    @Test
    public void connectGrantsThroughTheConsentScreenAndSavesTheAccount() throws Exception {
        addGoogleAccount("ana@gmail.com");

        String answer = connect("a1");

        assertTrue(answer, answer.contains("\"conectado\":true") && answer.contains("\"email\":\"ana@gmail.com\""));
        assertTrue(saved.getBoolean("connected_a1", false));
        assertEquals("ana@gmail.com", saved.getString("email_a1", ""));

        // Once granted, connect answers at once, with no consent screen.
        Object launch = shadowOf(page.activity).getLastIntentSenderRequest();
        answer = page.call("GoogleDriveNative", "connect", "{\"accountId\":\"a1\"}");
        assertTrue(answer, answer.contains("\"conectado\":true"));
        assertSame(launch, shadowOf(page.activity).getLastIntentSenderRequest());
    }

    @Test
    public void connectRejectsWhatItCannotDo() throws Exception {
        assertTrue(page.call("GoogleDriveNative", "connect", "{}").contains("Conta Fenritia não informada."));

        // No Google account on the device: the consent screen is cancelled.
        String first = page.post("GoogleDriveNative", "connect", "{\"accountId\":\"a2\"}");
        String second = page.call("GoogleDriveNative", "connect", "{\"accountId\":\"a2\"}");
        assertTrue(second, second.contains("Já existe uma conexão com o Google em andamento."));
        page.answerLaunch();
        String cancelled = page.answer(first);
        assertTrue(cancelled, cancelled.contains("Conexão com o Google cancelada."));
        assertFalse(saved.getBoolean("connected_a2", false));

        addGoogleAccount("bia@gmail.com");
        assertTrue(connect("a2").contains("\"email\":\"bia@gmail.com\""));
    }

    @Test
    public void statusIsConnectedOnlyWithTheSavedFlagAndAGrant() throws Exception {
        for (String accountId : new String[] {"", "nobody"}) {
            String answer = status(accountId);
            assertTrue(answer, answer.contains("\"conectado\":false") && answer.contains("\"email\":\"\""));
        }
        addGoogleAccount("caio@gmail.com");
        connect("a3");
        String answer = status("a3");
        assertTrue(answer, answer.contains("\"conectado\":true") && answer.contains("\"email\":\"caio@gmail.com\""));

        // Another Fenritia account id on the same Google account revokes the grant.
        connect("b3");
        page.call("GoogleDriveNative", "disconnect", "{\"accountId\":\"b3\"}");
        assertTrue(status("a3").contains("\"conectado\":false"));
        assertTrue(saved.getBoolean("connected_a3", false));
    }

    @Test
    public void disconnectRevokesAndForgetsOnlyThatAccount() throws Exception {
        addGoogleAccount("duda@gmail.com");
        connect("a4");
        // b4 already knew its Google account, so its consent is asked of that account.
        saved.edit().putString("email_b4", "edu@gmail.com").apply();
        connect("b4");

        String answer = page.call("GoogleDriveNative", "disconnect", "{\"accountId\":\"a4\"}");

        assertTrue(answer, answer.contains("\"success\":true"));
        assertFalse(saved.contains("connected_a4") || saved.contains("email_a4"));
        assertTrue(status("a4").contains("\"conectado\":false"));
        answer = status("b4");
        assertTrue(answer, answer.contains("\"conectado\":true") && answer.contains("\"email\":\"edu@gmail.com\""));
    }
}
