/*
 * Starts the Capacitor bridge activity, registering both app plugins before super.onCreate builds
 * the bridge.
 */
package br.com.fenritia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(GoogleDriveNativePlugin.class);
        registerPlugin(ExternalBrowserPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
