/*
 * Drives the JavaScript bridge of a real MainActivity: building a file from base64 chunks, sharing
 * it through ShareProvider, saving files one at a time through the document dialog, and describing
 * and handing on the app's own package. Each test gets a fresh activity from start(). Any bridge
 * call that hands work to another thread must be followed by Start.settle, which joins those
 * threads and drains the main looper, before results are checked.
 */
package org.welsavan.passport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity activity;
    private Bridge bridge;
    private ContentResolver resolver;

    @Before
    public void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Start.settle();
        // The bridge is found under the name the page calls it by; the cast relies on that name
        // being registered to a Bridge.
        bridge = (Bridge) shadowOf(activity.web).getJavascriptInterface("PassportNative");
        resolver = activity.getContentResolver();
    }

    /**
     * Base64 of the text's bytes, the form fileAppend takes each chunk in.
     */
    private static String chunk(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    /** A file built through the bridge as the page builds it. */
    private String built(String name, String... chunks) {
        // fileStart hands back the id that every later append and share names.
        String id = bridge.fileStart(name);
        for (String text : chunks) {
            // Each chunk must be accepted, or the file would not hold what the test expects.
            assertTrue(bridge.fileAppend(id, chunk(text)));
        }
        return id;
    }

    /** The uri that the chooser just started carries. */
    private Uri shared() throws InterruptedException {
        // The chooser is started only after the bridge's work finishes, so settle comes first.
        Start.settle();
        // A share arrives as a chooser wrapping an ACTION_SEND, whose stream extra is the content
        // uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Entry names in the order they are stored, so a test can check both the contents and their
     * order.
     */
    private static List<String> entries(InputStream zipped) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(zipped)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void buildsAFileInOrderWithinItsCap() throws IOException {
        // Chunks append in call order, so "one " then "two" gives "one two".
        String id = built("a/../b.txt", "one ", "two");
        File file = bridge.outgoing(id);
        assertEquals("one two", new String(Files.readAllBytes(file.toPath())));

        // Each refusal returns false: text that is not base64, an id of the right form that was
        // never started, and an id with a path in front.
        assertFalse(bridge.fileAppend(id, "not base64!"));
        assertFalse(bridge.fileAppend("0".repeat(32), chunk("x")));
        assertFalse(bridge.fileAppend("../" + id, chunk("x")));
        // Pads the file to one byte under the cap of 150,000,000.
        try (RandomAccessFile grow = new RandomAccessFile(file, "rw")) {
            grow.setLength(150_000_000 - 1);
        }
        // One more byte fills the file exactly to the cap, so it is still accepted.
        assertTrue(bridge.fileAppend(id, chunk("x")));
        // Any further byte is refused, and the length below shows that the refusal wrote nothing.
        assertFalse(bridge.fileAppend(id, chunk("y")));
        assertEquals(150_000_000, file.length());
    }

    @Test
    public void sharesAFileThatTheReceiverCanRead() throws Exception {
        // fileShare takes a JSON array of ids.
        bridge.fileShare("[\"" + built("notes.txt", "hello ", "world") + "\"]");
        Uri uri = shared();
        // The authority is the package name plus ".share", the one ShareProvider serves.
        assertTrue(uri.toString().startsWith("content://org.welsavan.passport.share/"));

        try (Cursor row = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("notes.txt", row.getString(0));
            // "hello world" is 11 bytes, which is the size column.
            assertEquals(11, row.getLong(1));
        }
        // The ".txt" ending maps to text/plain.
        assertEquals("text/plain", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals("hello world".getBytes(), in.readAllBytes());
        }

        // Swaps the id for 32 zeros: still a well-formed id, but no share folder exists under it.
        Uri unknown = Uri.parse(uri.toString().replaceFirst("/[0-9a-f]{32}/", "/" + "0".repeat(32) + "/"));
        assertNull(resolver.query(unknown, null, null, null, null));
        // Write mode on a real share, and read mode on the unknown one, must both be refused; fail
        // is reached only if an open succeeds.
        for (String mode : new String[]{"w", "r"}) {
            try {
                resolver.openFileDescriptor(mode.equals("r") ? unknown : uri, mode).close();
                fail(mode);
            } catch (FileNotFoundException refused) {
                // refused: an unknown id, or any mode but read
            }
        }
    }

    @Test
    public void savesEachFileWhereTheUserChoosesUntilACancel() throws Exception {
        // Three ids in one call, yet only one dialog at a time: the next opens when the last is
        // answered.
        bridge.fileSave("[\"" + built("a.txt", "A") + "\",\"" + built("b.txt", "B")
                + "\",\"" + built("c.txt", "C") + "\"]");
        Start.settle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        // The dialog offers the file's own name as the title.
        assertEquals("a.txt", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/a");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Points the chosen uri at a buffer, so the bytes the save writes can be read back.
        shadowOf(resolver).registerOutputStream(target, written);
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(target));
        Start.settle();
        assertEquals("A", written.toString());
        assertEquals("Saved a.txt", ShadowToast.getTextOfLatestToast());

        // Only after a.txt is saved is the dialog for b.txt started.
        dialog = shadow.getNextStartedActivityForResult();
        assertEquals("b.txt", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Cancelling b.txt ends the run, so c.txt is never offered.
        shadow.receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        // An id that was never built yields the failure toast instead of a dialog.
        bridge.fileSave("[\"" + "0".repeat(32) + "\"]");
        Start.settle();
        assertEquals("PASSPORT could not do that with this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellsAboutAndHandsOnTheAppItself() throws Exception {
        JSONObject info = new JSONObject(bridge.info());
        assertEquals("1.0", info.getString("version"));
        // info reports the size of the installed package file itself.
        long apkBytes = new File(activity.getApplicationInfo().sourceDir).length();
        assertTrue(apkBytes > 0);
        assertEquals(apkBytes, info.getLong("apkBytes"));
        assertTrue(info.has("certSha256"));

        bridge.shareApp(true);
        Uri uri = shared();
        // The app is shared as a zip named after its version, holding the package and a README, in
        // that order.
        assertTrue(uri.getPath().endsWith("/PASSPORT-1.0.zip"));
        assertEquals(List.of("PASSPORT-1.0.apk", "README.txt"), entries(resolver.openInputStream(uri)));

        // Saving goes through the same create-document dialog, and the bytes written are the same
        // two-entry zip.
        bridge.saveApp(true);
        Start.settle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("PASSPORT-1.0.zip", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/app");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(target));
        Start.settle();
        assertEquals(List.of("PASSPORT-1.0.apk", "README.txt"),
                entries(new ByteArrayInputStream(written.toByteArray())));
    }
}
