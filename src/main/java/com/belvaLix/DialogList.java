/*
 * Exposes two Cordova actions, and both first parse the JSON argument into static fields: a title,
 * a string list and a list of URL fragments. "dialog-list" shows the list as a native picker and
 * returns the chosen index through the callback. "dialog-canais" opens DialogTv, a DialogFragment
 * whose WebView reads those same static fields to build its URL and the scripts it injects. The
 * WebView stays hidden behind a progress bar until the page calls back through a JavaScript bridge
 * or a navigation hits a listed URL. DialogTv therefore depends on execute having filled the
 * static fields before it creates its view.
 */
package com.belvaLix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torvero.futmania.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogList extends CordovaPlugin {
    /**
     * Static so the static nested DialogTv can read them; every execute call overwrites them, so a
     * dialog sees whatever the latest call stored.
     */
    public static String title;
    public static List<String> arrayList;
    public static List<String> arrayListAuthorizationUrls;

    @Override
    public boolean execute(String action, final JSONArray params, final CallbackContext callbackContext) throws JSONException {
        try {
            // Parsing runs before the action check, so a call missing title, list or
            // authorizationurls fails with the JSON error message even for an unknown action,
            // never with "Invalid action".
            JSONObject jo = params.getJSONObject(0);

            title = jo.getString("title");
            JSONArray jarray = jo.getJSONArray("list");
            arrayList = new ArrayList<String>();
            int length = jarray.length();
            for (int i = 0; i < length; i++) {
                // An entry that getString rejects is only logged and skipped, which shifts the
                // positions of later entries that DialogTv reads by index.
                try {
                    arrayList.add(jarray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONArray jarrayAuthorizationUrls = jo.getJSONArray("authorizationurls");
            arrayListAuthorizationUrls = new ArrayList<String>();
            int lengthAut = jarrayAuthorizationUrls.length();
            for (int i = 0; i < lengthAut; i++) {
                try {
                    Log.d("AUTHURL"+i,  jarrayAuthorizationUrls.getString(i));
                    arrayListAuthorizationUrls.add(jarrayAuthorizationUrls.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if ("dialog-list".equals(action)) {
                // Copied here, before the UI thread runs, so the picker shows this call's entries
                // even if a later execute replaces arrayList first.
                final CharSequence[] items = arrayList.toArray(new CharSequence[arrayList.size()]);
                // Dialogs must be built on the UI thread; execute returns true at once and the
                // answer arrives later through callbackContext.
                cordova.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setTitle(title);
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            // item is the zero-based position of the tapped entry, so tapping the
                            // second entry sends 1. Dismissing the dialog without a pick sends
                            // nothing on the callback.
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                callbackContext.success(item);
                            }
                        });
                        builder.create();
                        builder.show();
                    }
                });
                return true;
            } else if ("dialog-canais".equals(action)) {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(cordova.getActivity(), callbackContext);
                    }
                });

                return true;
            } else {
                callbackContext.error("Invalid action");
                return false;
            }
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    /**
     * Stores context in DialogTv's static field because newInstance does not keep its argument,
     * and the JavaScript bridge later casts that field to Activity to reach the UI thread.
     */
    void showDialog(Context context, CallbackContext callbackContext) {
        try {
            FragmentTransaction ft = cordova.getActivity().getFragmentManager().beginTransaction();

            // Create and show the dialog.
            DialogFragment newFragment = DialogTv.newInstance(context);
            DialogTv.context = context;

            newFragment.show(ft, "dialog");
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Shows the page in a WebView that stays invisible behind a progress bar until the loaded page
     * signals readiness or a navigation hits a listed URL.
     */
    public static class DialogTv extends DialogFragment {
        private View view;
        private WebView wv;
        private String hideElements;
        private ProgressBar progressBar;
        static Context context;

        /**
         * Blanks and destroys the WebView when the fragment leaves its activity, so the page stops
         * running; wv must not be used after this.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            wv.loadUrl("about:blank");
            wv.destroy();
        }


        static DialogTv newInstance(Context context) {
            DialogTv f = new DialogTv();
            f.setStyle(DialogFragment.STYLE_NORMAL, R.style.You_Dialog);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.dialog_loader, container, false);

            wv = view.findViewById(R.id.webView);
            progressBar = view.findViewById(R.id.progressBar);

            wv.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            wv.getSettings().setJavaScriptEnabled(true);
            // The injected readiness script calls this bridge by the name
            // window.CallToAnAndroidFunction, so the two names must match.
            wv.addJavascriptInterface(new myJavaScriptInterface(), "CallToAnAndroidFunction");

            // Entry 1 supplies the script injected on every progress step; otherwise a built-in
            // jQuery script sets the h1 text to the title and hides or restyles parts of the page.
            // Entries 0 to 2 are all read, so the list needs at least three.
            if (DialogList.arrayList.get(1) != null) {
                hideElements = DialogList.arrayList.get(1);
                Log.d("STRING_ELEMENT", hideElements);
            } else {
                hideElements = "javascript:(function() { $('h1').text(" + jsString(DialogList.title) + ");" +
                        "$('#Cabecario').hide();" +
                        "$('#Rodape').hide();" +
                        "$('.DescricaoCategoria').html('Para assistir em tela cheia: ATIVE a rotação de tela do seu celular.');" +
                        "$('.BarraMenu').hide();" +
                        "$('.TextoPost').hide();" +
                        "$('.Relacionados').hide();" +
                        "$('#disqus_thread').hide();" +
                        "$('iframe').each(function(index){ $(this).attr('sandbox', 'allow-scripts allow-same-origin'); $(this).attr('allowfullscreen', 'allowfullscreen'); });" +
                        "$(\"a\").each(function(index){ $(this).css({'background-color': '#fb8c00', 'border': '3px solid #ad1457'}); if($(this)[\"0\"].innerHTML.indexOf(\"height=\\\"60\\\"\") > -1 && $(this)[\"0\"].innerHTML.indexOf(\"alt=\\\"Assistir Tv\\\"\") > -1) {$(this).hide(); return;} });" +
                        "$('a.ativo').css({'background-color': '#e65100', 'border': '3px solid #ad1457'});" +
                        "})()";
            }

            wv.setWebViewClient(new WebViewClient() {

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                    // Blocked URLs get an empty script instead of the real response
                    for (String URL : DialogList.arrayListAuthorizationUrls) {
                        Log.d("URLATUAL->",url);
                        Log.d("URLCONTAINS", URL);
                        if (url.contains(URL)) {
                            Log.d("EXCLUIJS", url);

                            return new WebResourceResponse(
                                    "text/javascript",
                                    "UTF-8",
                                    null
                            );
                        }
                    }

                    return super.shouldInterceptRequest(view, url);
                }

                // Each navigation hides the page again. A URL containing a listed fragment is
                // stopped and the current page shown; any other returns false, so the WebView
                // loads it and it stays hidden until setVisible runs.
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                    wv.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    for (String URL : DialogList.arrayListAuthorizationUrls) {
                        Log.d("URLATUAL->",url);
                        Log.d("URLCONTAINS", URL);
                        if (url.contains(URL)) {
                            view.stopLoading();
                            wv.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            return true;
                        }
                    }

                    return false;
                }

            });
            wv.setWebChromeClient(new WebChromeClient() {

                // Runs on every progress step, so the scripts are injected repeatedly while the
                // page builds and also reach elements added late. At 100 it asks the page to call
                // setVisible once the document is ready. All these scripts use $, so they act only
                // on pages that define jQuery.
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    view.loadUrl("javascript:(function() { $('h1').text(" + jsString(DialogList.title) + ");})()");
                    view.loadUrl(hideElements);
                    if (progress == 100) {
                        view.loadUrl("javascript:(function() { $(document).ready(function(){  window.CallToAnAndroidFunction.setVisible() }); })()");
                    }
                }
            });

            try {
                // The first entry is only checked for a host: getHost gives null for a string
                // without one, such as a relative path, and then nothing loads. The URL actually
                // loaded is entry 2 followed by entry 0, so entry 2 acts as a prefix.
                String dominioEncontrado = getDomainName(DialogList.arrayList.get(0));

                if (dominioEncontrado != null) {
                    wv.loadUrl(DialogList.arrayList.get(2) + DialogList.arrayList.get(0));
                }
            } catch (URISyntaxException e) {
                Toast.makeText(context, "ERRO INTERNO: FECHE A JANELA E TENTE NOVAMENTE...", Toast.LENGTH_SHORT).show();
            }

            return view;
        }

        private static String jsString(String value) {
            String s = String.valueOf(value);
            StringBuilder sb = new StringBuilder("'");
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            return sb.append('\'').toString();
        }

        public static String getDomainName(String url) throws URISyntaxException {
            return new URI(url).getHost();
        }

        public class myJavaScriptInterface {
            @JavascriptInterface
            public void setVisible() {
                try {
                    // If context is not an Activity, the cast throws ClassCastException; the catch
                    // only logs it and the page stays hidden.
                    Activity atividade = (Activity) context;
                    atividade.runOnUiThread(new Runnable() {
                        public void run() {
                            if(wv!=null){
                                wv.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    Log.d("LOG_JS", "passou");

                } catch (Exception e) {
                    Log.d("LOG_JS", e.getMessage());
                }
            }
        }
    }
}
