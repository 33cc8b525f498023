/*
 * Checks the ExternalBrowser plugin's open call through Page, which posts it as the web page would
 * and reads the bridge's answer. An http or https url starts a VIEW intent for that exact address.
 * Any other scheme, or no url at all, gets an error and starts nothing. A call that no installed
 * app can take also fails.
 */
package br.com.fenritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserPluginTest {
    private final Page page = new Page();

    @Test
    public void opensAWebAddressInTheBrowser() throws Exception {
        String answer = page.call("ExternalBrowser", "open", "{\"url\":\"https://fenritia.com.br/ajuda\"}");

        assertTrue(answer, answer.contains("\"success\":true"));
        // The plugin's intent is read back from the activity's queue of started intents, so a
        // second open would need a second read.
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://fenritia.com.br/ajuda", started.getDataString());
    }

    @Test
    public void rejectsAnAddressThatIsNotHttp() throws Exception {
        assertTrue(page.call("ExternalBrowser", "open", "{\"url\":\"ftp://fenritia.com.br\"}").contains("Endereço externo inválido."));
        // Options with no url key at all get the same error as a non-http scheme.
        assertTrue(page.call("ExternalBrowser", "open", "{}").contains("Endereço externo inválido."));
        // Neither rejected call may leave an intent queued.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void rejectsWhenNoAppOpensTheAddress() throws Exception {
        // Makes Robolectric resolve each started intent against installed activities, so with no
        // browser registered the VIEW intent finds no handler and the plugin must answer with its
        // error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        String answer = page.call("ExternalBrowser", "open", "{\"url\":\"http://fenritia.com.br\"}");

        assertTrue(answer.contains("Não encontrei um navegador para abrir este endereço."));
    }
}
