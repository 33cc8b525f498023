/*
 * Opens an http or https address from the web layer in an outside app through a view intent. The
 * call resolves once that app starts, and is rejected for any other scheme or when no app can
 * handle the intent.
 */
package br.com.fenritia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ExternalBrowser")
public class ExternalBrowserPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");

        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            call.reject("Endereço externo inválido.");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("Não encontrei um navegador para abrir este endereço.", error);
        }
    }
}
