/*
 * Stands in for the web page in the plugin tests. It posts messages to Capacitor's androidBridge
 * JavaScript interface and picks each answer out of the scripts the bridge evaluates in the
 * WebView. Each read first idles the looper of the CapacitorPlugins thread and the main looper.
 * Consent screens launched through an IntentSender are run and their results dispatched by hand.
 */
package br.com.fenritia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.identity.AuthorizationClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Plays the app's web page: its plugin calls and the bridge's answers. */
class Page {
    /**
     * setup() takes the activity through its lifecycle up to resumed, so the bridge and its
     * WebView exist before any call.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = activity.getBridge().getWebView();
    /**
     * Counts up from 1 with each post, giving every call in one Page its own callback id to match
     * its answer by.
     */
    private int callbackId;

    String post(String pluginId, String methodName, String options) {
        String id = String.valueOf(++callbackId);
        // options is inserted as raw JSON, so it must be a complete JSON value such as "{}".
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId +
            "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the plugin thread's looper is idled here; any other background looper is left
            // alone.
            if ("CapacitorPlugins".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bridge's answer to that callback, waiting up to ten seconds; null if none. */
    String answer(String id) throws InterruptedException {
        // 200 tries with a 50 ms sleep make the ten seconds. The sleep lets work finish that
        // idling cannot drain.
        for (int tries = 0; tries < 200; tries++) {
            idle();
            // Only the most recent script is checked, so the answer must still be the last one
            // evaluated when this runs.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The closing quote keeps callback 1 from matching "callbackId":"12".
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return js;
            }
            Thread.sleep(50);
        }
        return null;
    }

    String call(String pluginId, String methodName, String options) throws InterruptedException {
        return answer(post(pluginId, methodName, options));
    }

    /** Runs the screen of the last launch and hands its result back as Android does. */
    void answerLaunch() throws Exception {
        // Idles first, so the plugin has reached the launch of its IntentSender.
        idle();
        ShadowActivity.IntentSenderRequest launch = shadowOf(activity).getLastIntentSenderRequest();
        // Firing the PendingIntent records the consent intent as an ordinary started activity,
        // which is read back below.
        launch.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building the screen runs its onCreate, where the stub decides the grant and sets its
        // result.
        Activity screen = Robolectric.buildActivity(AuthorizationClient.ConsentActivity.class, intent).setup().get();
        // Hands that result to the launcher registered under the same request code, as the system
        // would when the screen closes.
        activity.getActivityResultRegistry()
            .dispatchResult(launch.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Use this only for a connect that opens a consent screen. answerLaunch always replays the
     * last launch, so an already granted account should go through call instead.
     */
    String connect(String accountId) throws Exception {
        String id = post("GoogleDriveNative", "connect", "{\"accountId\":\"" + accountId + "\"}");
        answerLaunch();
        return answer(id);
    }
}
