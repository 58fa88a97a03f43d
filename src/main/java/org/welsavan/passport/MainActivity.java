/*
 * Hosts the app's single WebView and answers all of its https requests for one fixed host from
 * inside the process: bundled files come from assets under www/, and waiting files come through
 * Bridge. Other http and https requests are refused, and other links are not followed. The
 * activity is also Bridge's Host: it turns share requests into a chooser and save requests into a
 * queue of create-document prompts, handled one at a time in onActivityResult. It feeds incoming
 * intents to Bridge on worker threads and signals the page with a window event. Separately, it
 * answers the page's file picker and microphone requests.
 */
package org.welsavan.passport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PASSPORT, wrapped.
 *
 * A WebView showing the page bundled in the apk's assets. There is no
 * server, no socket, no port: {@link #serve} answers every request for
 * the page's own https address from the assets, and refuses the rest.
 */
public class MainActivity extends Activity implements Bridge.Host {

    /**
     * The page's own address. Every request for it is answered by
     * {@link #serve}, never by the network.
     */
    static final String HOST = "appassets.androidplatform.net";

    // The first page, from the app's own assets.
    static final String START = "https://" + HOST + "/index.html";

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the three kinds
     * of pending answer apart.
     */
    private static final int PICK_FILES = 1;
    private static final int SAVE_FILE = 2;
    private static final int MICROPHONE = 3;

    WebView web;
    Bridge bridge;

    // SAF writes one file at a time through user action. Queue them up.
    private final ArrayDeque<File> toSave = new ArrayDeque<>();
    /**
     * At most one picker callback and one microphone request wait at a time; a newer one displaces
     * the older.
     */
    private ValueCallback<Uri[]> pendingPick;
    private PermissionRequest pendingMicrophone;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Bridge gets the application context, and tidy runs before the page loads so stale shares
        // and broken copies are gone first.
        bridge = new Bridge(getApplicationContext(), this);
        bridge.tidy();

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Nothing the page needs is read from files or content uris directly.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        // Lets the page play media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // The page's way into the app.
        web.addJavascriptInterface(bridge, "PassportNative");

        // Pages routes every request to serve and keeps navigation on the app's own host; Browser
        // handles permission and file chooser prompts.
        web.setWebViewClient(new Pages());
        web.setWebChromeClient(new Browser());
        setContentView(web);
        web.loadUrl(START);

        if (savedState == null) {
            // On a restore the intent was taken in already: later ones arrive in onNewIntent.
            receive(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        receive(intent);
    }

    /** Stores the files an intent brings, off the ui thread, and tells the page. */
    private void receive(final Intent intent) {
        // A plain launch brings no files, so nothing is read for it.
        if (intent == null || Intent.ACTION_MAIN.equals(intent.getAction())) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // accept does file copies, hence the worker thread. The page is signalled only
                // when at least one file was stored.
                if (bridge.accept(intent) == 0) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // web is null once the activity has been destroyed, so a late copy does
                        // not touch a dead WebView.
                        if (web != null) {
                            web.evaluateJavascript(
                                    "window.dispatchEvent(new Event('passport-incoming'))", null);
                        }
                    }
                });
            }
        }.start();
    }

    // --- the in-process "server" ------------------------------------

    private static WebResourceResponse refuse(int code, String reason) {
        // An empty body with the given status, so a refused request ends quickly instead of being
        // fetched.
        return new WebResourceResponse(
                "text/plain", "utf-8", code, reason, new HashMap<String, String>(),
                new ByteArrayInputStream(new byte[0]));
    }

    /** Serves only this origin: its bundled pages and the waiting files. */
    WebResourceResponse serve(Uri uri) {
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) || !HOST.equals(uri.getHost())) {
            // Returning null for schemes other than http or https lets the WebView handle them
            // itself; any other host over http or https gets 403.
            return "http".equals(scheme) || "https".equals(scheme)
                    ? refuse(403, "Blocked") : null;
        }
        String asset = Util.assetPath(uri.getPath());
        if (asset == null) {
            // A null from Util.assetPath means the path is not served, which shows as 404.
            return refuse(404, "Not Found");
        }
        try {
            InputStream body = asset.startsWith("incoming/")
                    ? bridge.openIncoming(asset.substring(
                            "incoming/".length()))
                    : getAssets().open("www/" + asset);
            boolean text = false;
            String mime;
            // Files under incoming/ come from Bridge and carry no extension to guess from; bundled
            // assets are typed by Util.mime.
            if (asset.startsWith("incoming/")) {
                // Waiting files are always served as zip.
                mime = "application/zip";
            } else {
                mime = Util.mime(asset);
                // Only text and JSON responses are given a charset; binary responses leave it
                // null.
                text = mime.startsWith("text/") || mime.endsWith("json");
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse(mime, text ? "utf-8" : null, 200, "OK", headers, body);
        } catch (IOException unknown) {
            // A missing asset and an id Bridge rejects both end here as 404.
            return refuse(404, "Not Found");
        }
    }

    /** Is this our own page asking? */
    static boolean ownPage(Uri uri) {
        // Checks scheme and host only, ignoring the path.
        return "https".equals(uri.getScheme())
                && HOST.equals(uri.getHost());
    }

    class Pages extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            // Every request, including subresources, passes through serve; a null answer leaves
            // loading to the WebView.
            return serve(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the app's own pages load in here; other links are not
            // followed.
            return !ownPage(Uri.parse(url));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only a failure of the page itself replaces the screen; failed images or scripts
            // leave it alone.
            if (!request.isForMainFrame()) {
                return;
            }
            // One plain line, left on screen in place of the page.
            TextView note = new TextView(MainActivity.this);
            note.setPadding(48, 96, 48, 48);
            note.setTextSize(18);
            note.setText("PASSPORT could not start on this phone."
                    + " Error " + error.getErrorCode()
                    + ": " + error.getDescription());
            // Swaps out the WebView for the message; the WebView is not destroyed until onDestroy.
            setContentView(note);
        }
    }

    class Browser extends WebChromeClient {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The decision runs on the ui thread because it may open the system permission prompt.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    microphone(request);
                }
            });
        }

        @Override
        public boolean onShowFileChooser(
                WebView view,
                ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            // An older waiting callback is answered with null first, so each callback gets exactly
            // one answer.
            if (pendingPick != null) {
                pendingPick.onReceiveValue(null);
            }
            pendingPick = callback;
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                            params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            try {
                startActivityForResult(pick, PICK_FILES);
                return true;
            } catch (ActivityNotFoundException none) {
                // Returning false with no callback kept tells the WebView that no chooser opened.
                pendingPick = null;
                return false;
            }
        }
    }

    /** Grants our own page the microphone and nothing else, asking the
     * user first if need be. */
    void microphone(PermissionRequest request) {
        // Only a request for exactly one resource, and that one audio capture, counts; a request
        // that also asks for the camera is denied whole.
        boolean asked = request.getResources().length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(
                request.getResources()[0]);
        if (!asked || !ownPage(request.getOrigin())) {
            request.deny();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // With the permission already held, no prompt is shown.
            request.grant(request.getResources());
            return;
        }
        if (pendingMicrophone != null) {
            // A request that is still waiting is denied before being replaced, so it never stays
            // unanswered.
            pendingMicrophone.deny();
        }
        pendingMicrophone = request;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                MICROPHONE);
    }

    @Override
    public void onRequestPermissionsResult(
            int request, String[] names, int[] results) {
        if (request != MICROPHONE || pendingMicrophone == null) {
            return;
        }
        // Only one permission was asked for, so the first result decides; an empty result array
        // counts as refusal.
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            pendingMicrophone.grant(pendingMicrophone.getResources());
        } else {
            pendingMicrophone.deny();
        }
        pendingMicrophone = null;
    }

    // --- results coming back out ------------------------------------

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (code == PICK_FILES && pendingPick != null) {
            Uri[] chosen = null;
            // A multiple pick arrives as clip data and a single pick in getData. Cancelling, or an
            // answer with neither, passes null.
            if (result == RESULT_OK && data != null) {
                ClipData items = data.getClipData();
                if (items != null) {
                    chosen = new Uri[items.getItemCount()];
                    for (int i = 0; i < chosen.length; i++) {
                        chosen[i] = items.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    chosen = new Uri[]{data.getData()};
                }
            }
            pendingPick.onReceiveValue(chosen);
            pendingPick = null;
        } else if (code == SAVE_FILE) {
            // nextSave only peeks at the head, so this poll removes the file that this very result
            // answers.
            File current = toSave.poll();
            if (current != null && result == RESULT_OK && data != null
                    && data.getData() != null) {
                write(current, data.getData());
            } else if (result != RESULT_OK) {
                // A cancel empties the queue: with three queued files, cancelling the second means
                // the third is never offered. A successful result without a uri skips just that
                // file.
                toSave.clear(); // refused: do not dribble the rest
            }
            // Opens the prompt for the next queued file, if any remains.
            nextSave();
        }
    }

    /** Copies off the ui thread. */
    private void write(final File source, final Uri target) {
        // The copy runs on its own thread while the queue moves on, so several writes can overlap.
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = getContentResolver()
                             .openOutputStream(target)) {
                    if (out == null) {
                        throw new IOException("no stream");
                    }
                    // No limit: this is the app's own file.
                    Util.copy(in, out, Long.MAX_VALUE);
                } catch (IOException | RuntimeException failed) {
                    // A provider can throw instead of answering; either
                    // way only this copy fails, not the app.
                    fail();
                    // Returning here keeps the success toast from showing after a failure.
                    return;
                }
                toast("Saved " + source.getName());
            }
        }.start();
    }

    private void nextSave() {
        File next = toSave.peek();
        if (next == null) {
            return;
        }
        // The picker is offered the file's own name and type as defaults.
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(Util.mime(next.getName()))
                .putExtra(Intent.EXTRA_TITLE, next.getName());
        try {
            startActivityForResult(create, SAVE_FILE);
        } catch (ActivityNotFoundException none) {
            // With no app to create documents, every queued file fails together with one message.
            toSave.clear();
            fail();
        }
    }

    // --- Bridge.Host ---------------------------------------------------

    @Override
    public void share(final Intent chooser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException none) {
                    fail();
                }
            }
        });
    }

    @Override
    public void save(final List<File> files) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // toSave is only touched on the ui thread. When a prompt is already open, new
                // files just join the queue and are reached through onActivityResult, so two
                // prompts never open at once.
                boolean idle = toSave.isEmpty();
                toSave.addAll(files);
                if (idle) {
                    nextSave();
                }
            }
        });
    }

    @Override
    public void fail() {
        // Bridge calls this from background threads too; toast posts to the ui thread.
        toast("PASSPORT could not do that with this file.");
    }

    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes back within the page first.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // web is cleared so the posted runnables in receive see null and skip the page.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
