/*
 * Exercises MainActivity as Android would run it: loading the bundled start page with the bridge
 * attached, answering web requests only for its own https host, taking in files sent by other apps
 * at launch and through later intents, feeding the page's file picker, handling the page's
 * microphone requests, staying on its own pages, and tidying leftover files at start. Each test
 * builds a fresh activity through start(), which settles the activity's threads and the main
 * looper. The helpers build the inputs Android would supply: sending apps' content uris, web
 * requests, file chooser parameters and permission requests.
 */
package org.welsavan.passport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launched from the launcher, with no file attached.
     */
    private static final Intent LAUNCH =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private static MainActivity start(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume; settle then waits for the work the activity
        // handed to its own threads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Start.settle();
        return activity;
    }

    private static Bridge bridge(MainActivity activity) {
        // The bridge registered on the WebView under the name the page uses.
        return (Bridge) shadowOf(activity.web).getJavascriptInterface("PassportNative");
    }

    /** A file that another app offers at a content uri of its own. */
    private static Uri sent(String name, String body) {
        // Registers the body on the application's resolver, the one the activity reads through, so
        // the uri behaves like another app's shared file.
        Uri uri = Uri.parse("content://sender/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(body.getBytes()));
        return uri;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the url and whether it is the main frame vary; the other answers stay fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void startLoadsTheBundledPageWithTheBridge() throws Exception {
        MainActivity activity = start(LAUNCH);
        // The activity loads START as its first page.
        assertEquals(MainActivity.START, shadowOf(activity.web).getLastLoadedUrl());
        // The bridge the activity keeps is the object the page reaches.
        assertSame(activity.bridge, bridge(activity));
        // serve answers START directly with the bundled page as UTF-8 HTML.
        WebResourceResponse page = activity.serve(Uri.parse(MainActivity.START));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
    }

    @Test
    public void answersOnlyItsOwnAddresses() throws Exception {
        // One file sent at launch, so incoming holds exactly one entry.
        MainActivity activity = start(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, sent("a.zip", "PK-a")));
        WebViewClient pages = shadowOf(activity.web).getWebViewClient();
        String own = "https://" + MainActivity.HOST + "/";
        // The id the activity gave that entry, used to fetch it back through the page's own
        // address.
        String id = new JSONArray(bridge(activity).incoming()).getJSONObject(0).getString("id");

        // incoming/<id> on the own host returns the sent bytes.
        WebResourceResponse file = pages.shouldInterceptRequest(activity.web,
                request(own + "incoming/" + id, false));
        // The type comes from the sent name's ".zip" ending, and no charset is set, since the body
        // is binary.
        assertEquals("application/zip", file.getMimeType());
        assertNull(file.getEncoding());
        assertArrayEquals("PK-a".getBytes(), file.getData().readAllBytes());
        // An unknown asset and the id in upper case both give 404: ids are matched only as
        // lowercase hex.
        for (String missing : new String[]{"missing.js", "incoming/" + id.toUpperCase()}) {
            assertEquals(missing, 404, pages.shouldInterceptRequest(activity.web,
                    request(own + missing, false)).getStatusCode());
        }
        // Another host, or the own host over plain http, gives 403 instead of being fetched.
        for (String elsewhere : new String[]{"https://example.com/index.html",
                "http://" + MainActivity.HOST + "/index.html"}) {
            assertEquals(403, pages.shouldInterceptRequest(activity.web,
                    request(elsewhere, false)).getStatusCode());
        }
        // A data url is not intercepted; null leaves it to the WebView.
        assertNull(pages.shouldInterceptRequest(activity.web, request("data:text/plain,x", false)));
    }

    @Test
    public void takesInFilesSentAtStartAndLater() throws Exception {
        ArrayList<Uri> two = new ArrayList<>(Arrays.asList(sent("a.zip", "A"), sent("b.zip", "B")));
        // ACTION_SEND_MULTIPLE carries both uris in one list extra.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE)
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two)).setup();
        Start.settle();
        MainActivity activity = controller.get();
        Bridge bridge = bridge(activity);
        assertEquals(2, new JSONArray(bridge.incoming()).length());
        assertTrue(bridge.incoming().contains("\"a.zip\""));
        assertTrue(bridge.incoming().contains("\"b.zip\""));
        // The activity announces new files by running script that mentions passport-incoming.
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("passport-incoming"));

        // Not content, or our own share authority: refused, with the failure toast.
        for (String refused : new String[]{"file:///sdcard/c.zip",
                "content://org.welsavan.passport.share/" + "0".repeat(32) + "/d.zip"}) {
            // Cleared on each pass, so each refusal must raise its own toast.
            ShadowToast.reset();
            // newIntent delivers a later intent to the running activity, as a second send from
            // another app would.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(refused)));
            Start.settle();
            assertEquals("PASSPORT could not do that with this file.",
                    ShadowToast.getTextOfLatestToast());
        }
        // A content uri from another app is accepted, bringing the count to three.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, sent("c.zip", "C")));
        Start.settle();
        JSONArray three = new JSONArray(bridge.incoming());
        assertEquals(3, three.length());

        String id = three.getJSONObject(0).getString("id");
        // incomingDone drops the entry and deletes the name file kept beside it in incomingRoot.
        bridge.incomingDone(id);
        assertEquals(2, new JSONArray(bridge.incoming()).length());
        assertFalse(new File(bridge.incomingRoot(), id + ".name").exists());
    }

    @Test
    public void letsThePagePickFiles() throws Exception {
        MainActivity activity = start(LAUNCH);
        WebChromeClient browser = shadowOf(activity.web).getWebChromeClient();
        // Two picked uris; the first case returns both through ClipData.
        Uri a = Uri.parse("content://picker/a"), b = Uri.parse("content://picker/b");
        ClipData both = ClipData.newRawUri("a", a);
        both.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(both);
        // The cases cover several picks returned in ClipData, one pick returned as the intent's
        // data, and a cancel with no data.
        Object[][] cases = {  // mode, result, data, what the page gets
                {WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK,
                        several, new Uri[]{a, b}},
                {WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK,
                        new Intent().setData(a), new Uri[]{a}},
                {WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null, null},
        };
        for (Object[] c : cases) {
            // Preset to a marker, so a callback that passes null on cancel differs from one never
            // made.
            Uri[][] answer = {{Uri.EMPTY}};
            ValueCallback<Uri[]> callback = value -> answer[0] = value;
            // Returning true tells the WebView that the activity has taken the callback and will
            // answer it.
            assertTrue(browser.onShowFileChooser(activity.web, callback, params((int) c[0])));
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // Several files may be chosen only when the page asked for MODE_OPEN_MULTIPLE.
            assertEquals(c[0].equals(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE),
                    pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // The result goes back through the activity's result handling, which must invoke the
            // callback.
            shadowOf(activity).receiveResult(pick, (int) c[1], (Intent) c[2]);
            assertArrayEquals((Uri[]) c[3], answer[0]);
        }
    }

    private static WebChromeClient.FileChooserParams params(int mode) {
        // Only the mode is used; the other answers are empty or null.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** A page's request for resources, remembering its answer. */
    private static class Ask extends PermissionRequest {
        /**
         * granted stays null until grant or deny is called, so null means still waiting.
         */
        final Uri origin;
        final String[] resources;
        Boolean granted;

        Ask(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        /**
         * Records any grant as true, whatever resources it names.
         */
        public void grant(String[] resources) { granted = true; }
        public void deny() { granted = false; }
    }

    @Test
    public void grantsTheMicrophoneToItsOwnPageAlone() throws Exception {
        MainActivity activity = start(LAUNCH);
        WebChromeClient browser = shadowOf(activity.web).getWebChromeClient();
        String own = "https://" + MainActivity.HOST + "/";
        // The only resource the activity should grant.
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

        // Not yet held: the user is asked, and the answer decides.
        for (int answer : new int[]{-1, 0}) {
            Ask ask = new Ask(own, audio);
            browser.onPermissionRequest(ask);
            // While Android is asking the user, the page's request is neither granted nor denied.
            assertNull(ask.granted);
            assertEquals(Manifest.permission.RECORD_AUDIO,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The answer comes back as Android hands it to the activity.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                            new String[]{Manifest.permission.RECORD_AUDIO})
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                    new int[]{answer}));
            // Granted only when the answer was 0; for -1 the request is denied.
            assertEquals(answer == 0, ask.granted);
        }
        // With the permission already held, no prompt is needed and requests are answered at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO);
        // The own page asking for audio, another origin asking for audio, the own page asking for
        // video, and the own page asking for audio and video together.
        Ask[] asks = {new Ask(own, audio), new Ask("https://example.com/", audio),
                new Ask(own, PermissionRequest.RESOURCE_VIDEO_CAPTURE),
                new Ask(own, audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE)};
        for (Ask ask : asks) {
            browser.onPermissionRequest(ask);
        }
        // Only the own page asking for audio alone is granted; adding video to it is enough to be
        // denied.
        assertEquals(Arrays.asList(true, false, false, false), Arrays.asList(
                asks[0].granted, asks[1].granted, asks[2].granted, asks[3].granted));
    }

    @Test
    public void keepsToItsOwnPages() throws Exception {
        MainActivity activity = start(LAUNCH);
        WebViewClient pages = shadowOf(activity.web).getWebViewClient();
        // True keeps the WebView from loading another host; false lets START load.
        assertTrue(pages.shouldOverrideUrlLoading(activity.web, "https://example.com/"));
        assertFalse(pages.shouldOverrideUrlLoading(activity.web, MainActivity.START));

        // With history, back steps the WebView back instead of closing the activity.
        shadowOf(activity.web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // An error on a sub-resource leaves the page up.
        pages.onReceivedError(activity.web, request(MainActivity.START + ".css", false), error);
        assertTrue(shadowOf(activity).getContentView() instanceof WebView);
        // A main-frame error replaces the WebView with a text note that includes the error's
        // description.
        pages.onReceivedError(activity.web, request(MainActivity.START, true), error);
        String note = ((TextView) shadowOf(activity).getContentView()).getText().toString();
        assertTrue(note, note.contains("could not start") && note.contains("refused"));
    }

    @Test
    public void tidiesOldSharesAndHalfReceivedFilesAtStart() throws Exception {
        // The share root comes from Bridge.shareRoot, the same folder ShareProvider serves from.
        File shares = Bridge.shareRoot(RuntimeEnvironment.getApplication());
        File old = new File(shares, "old"), fresh = new File(shares, "fresh");
        File part = new File(RuntimeEnvironment.getApplication().getFilesDir(), "incoming/x.part");
        assertTrue(old.mkdirs() && fresh.mkdirs() && part.getParentFile().mkdirs());
        assertTrue(part.createNewFile());
        // Backdates the old share by 25 hours, 25 × 60 × 60 × 1000 = 90,000,000 ms.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        // Start-up removes the backdated share and the .part file but keeps the share just made.
        start(LAUNCH);
        assertFalse(old.exists());
        assertFalse(part.exists());
        assertTrue(fresh.exists());
    }
}
