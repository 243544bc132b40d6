/*
 * Robolectric tests that drive the DialogList plugin through Cordova's JavaScript bridge, the same
 * way page scripts would. Setup builds the activity and performs the bridge handshake to get the
 * secret. Every call then goes through exec, which runs pending main-thread work and gathers the
 * queued replies. The tests check a chooser dialog that reports the picked index, a channel
 * WebView dialog that blocks listed hosts and clears itself when dismissed, and error replies for
 * bad actions, missing fields and calls made after state is saved.
 */
package com.torvero.futmania;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvaLix.DialogList;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app and calls DialogList the way cordova.js does, through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ExposedJsApi bridge;
    /**
     * Handshake token; every exec and retrieveJsMessages call must pass it.
     */
    private int secret;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rest of setup reads the chrome client and the bridge interface from this WebView, so
        // the lookup must find the Cordova view.
        WebView appView = activity.findViewById(100);
        JsPromptResult result = new JsPromptResult(r -> { });
        // The prompt's string result is the secret that the following line parses as an int.
        shadowOf(appView).getWebChromeClient().onJsPrompt(appView, "https://localhost/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(appView).getJavascriptInterface("_cordovaNative");
    }

    /**
     * Returns the direct answer joined with any queued messages, so assertions can match a reply
     * from either one.
     */
    private String exec(String action, String callbackId, String args) throws Exception {
        String answer = bridge.exec(secret, "DialogList", action, callbackId, args);
        // Runs work posted to the main thread, such as showing a dialog, before the messages are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        return answer + bridge.retrieveJsMessages(secret, false);
    }

    private WebView channelView(String list) throws Exception {
        // Opens a channel dialog for the given list, with "ads.test" as its only authorization
        // entry, and returns the WebView of the fragment tagged "dialog".
        exec("dialog-canais", "cb1", "[{\"title\":\"Canal 1\",\"list\":" + list + ",\"authorizationurls\":[\"ads.test\"]}]");
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        return dialog.getView().findViewById(R.id.webView);
    }

    @Test
    public void dialogListAnswersTheChosenIndex() throws Exception {
        exec("dialog-list", "cb1", "[{\"title\":\"Jogos\",\"list\":[\"Hoje\",\"Amanha\"],\"authorizationurls\":[]}]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Jogos", shadowOf(dialog).getTitle().toString());
        assertEquals("Amanha", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        assertFalse(dialog.isShowing());
        // The reply for cb1 must carry the clicked index 1.
        assertTrue(bridge.retrieveJsMessages(secret, false).contains("S01 cb1 n1"));
    }

    @Test
    public void dialogCanaisLoadsThePageAndShowsItWhenAsked() throws Exception {
        WebView web = channelView("[\"https://tv.test/canal\",\"javascript:hide()\",\"https://proxy.test/?u=\"]");
        View bar = ((View) web.getParent()).findViewById(R.id.progressBar);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("https://proxy.test/?u=https://tv.test/canal", shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        // A request to the authorization host gets an empty JavaScript response, while other hosts
        // return null and load normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, "https://ads.test/ad.js");
        assertEquals("text/javascript", blocked.getMimeType());
        assertNull(blocked.getData());
        assertNull(client.shouldInterceptRequest(web, "https://tv.test/player.js"));

        ((DialogList.DialogTv.myJavaScriptInterface) shadow.getJavascriptInterface("CallToAnAndroidFunction")).setVisible();
        // The page interface's setVisible call shows the WebView and removes the progress bar.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        // Returning true stops navigation to an authorization host, and the WebView stays visible;
        // other hosts return false.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.test/page"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://tv.test/outro"));

        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog must blank the page and destroy the WebView.
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void errorsReachTheCaller() throws Exception {
        assertTrue(exec("dialog-x", "cb1", "[{\"title\":\"t\",\"list\":[],\"authorizationurls\":[]}]").contains("F09 cb1 sInvalid action"));
        assertTrue(exec("dialog-list", "cb2", "[{\"list\":[],\"authorizationurls\":[]}]").contains("F09 cb2 sNo value for title"));
        // This list, with a relative first entry and an empty second, must lead to no page load at
        // all.
        assertNull(shadowOf(channelView("[\"canal.html\",\"\",\"https://proxy.test/\"]")).getLastLoadedUrl());
        getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        // After state is saved, the caller must still get an error reply for cb3; only its prefix
        // is checked.
        assertTrue(exec("dialog-canais", "cb3", "[{\"title\":\"t\",\"list\":[],\"authorizationurls\":[]}]").contains("F09 cb3 s"));
    }
}
