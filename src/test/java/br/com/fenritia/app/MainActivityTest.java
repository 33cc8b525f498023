/*
 * Builds the activity through Page and checks that its Capacitor bridge has a WebView and finds
 * the ExternalBrowser and GoogleDriveNative plugins under those ids.
 */
package br.com.fenritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPlugins() {
        Page page = new Page();

        assertNotNull(page.webView);
        assertEquals("ExternalBrowser", page.activity.getBridge().getPlugin("ExternalBrowser").getId());
        assertEquals("GoogleDriveNative", page.activity.getBridge().getPlugin("GoogleDriveNative").getId());
    }
}
