/*
 * Connects the page shown in the app's WebView to the phone's files, in both directions. Files
 * arriving through an intent are copied under the app's files dir as incoming/<id> with a
 * <id>.name sidecar. The page lists them through incoming() and then releases them with
 * incomingDone(). Outgoing files are built chunk by chunk: fileStart() creates an empty file in
 * its own share/<id> directory, fileAppend() adds Base64 chunks, and fileShare() or fileSave()
 * hands the finished files to the Host. The app's own apk takes the same outgoing path through
 * copyApp() on a worker thread, and tidy() prunes leftovers from both trees.
 */
package org.welsavan.passport;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The web page's view of the app: files coming in, files going out,
 * and the app's own apk. */
public class Bridge {

    /**
     * Implemented by the activity; Bridge calls these from JavaScript binder threads and from its
     * own worker threads, never assuming the ui thread.
     */
    public interface Host {
        void share(Intent chooser);
        void save(List<File> files);
        void fail();
    }

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long STALE_MS = 24L * 60 * 60 * 1000;
    /**
     * Byte ceiling for one outgoing file, checked by fileAppend before each write and passed as
     * the copy limit when the apk is copied.
     */
    private static final long MAX_SHARED = 150_000_000;

    private final Context context;
    private final Host host;
    /**
     * Shared by every newId call; the ids it produces name both incoming files and share
     * directories.
     */
    private final SecureRandom random = new SecureRandom();

    public Bridge(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    /** The share root, for both producing and serving. */
    static File shareRoot(Context context) {
        return new File(context.getCacheDir(), "share");
    }

    /**
     * Received files stay in the files dir rather than the cache, so they persist until the page
     * calls incomingDone.
     */
    File incomingRoot() {
        return new File(context.getFilesDir(), "incoming");
    }

    /**
     * Content uris under this authority are the ones uriFor builds, which is why receive rejects
     * them as input.
     */
    private String authority() {
        return context.getPackageName() + ".share";
    }

    /** Sixteen fresh random bytes, in hex, as the id. */
    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Util.hex(bytes);
    }

    /** Clears shares older than a day and half-received files. */
    public void tidy() {
        // A share directory counts as stale by its own lastModified time; directories a day old or
        // older are deleted with all their contents.
        File[] sent = shareRoot(context).listFiles();
        if (sent != null) {
            for (File old : sent) {
                if (System.currentTimeMillis() - old.lastModified() > STALE_MS) {
                    Util.deleteTree(old);
                }
            }
        }
        File[] halves = incomingRoot().listFiles();
        if (halves != null) {
            for (File part : halves) {
                // Only interrupted copies carry the .part suffix; finished files and their .name
                // sidecars are left for the page regardless of age.
                if (part.getName().endsWith(".part")) {
                    part.delete();
                }
            }
        }
    }

    /** This app's version name, or "?". */
    private String version() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /** The app's own apk, wherever this phone put it. */
    private File apk() {
        return new File(context.getApplicationInfo().sourceDir);
    }

    /** This app's version, apk size and signing certificate hash, as JSON. */
    @JavascriptInterface
    public String info() {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // An empty string stands for a missing certificate, so the page always gets a
            // certSha256 key.
            String cert = pkg.signatures == null || pkg.signatures.length == 0
                    ? "" : Util.fingerprint(pkg.signatures[0].toByteArray());
            return new JSONObject()
                    .put("version", pkg.versionName)
                    .put("apkBytes", apk().length())
                    .put("certSha256", cert)
                    .toString();
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // The literal text "null" is valid JSON, so the page can parse the answer in every
            // case.
            return "null";
        }
    }

    /** Takes in the files the app was opened or shared with, and returns
     * how many were stored. */
    public int accept(Intent intent) {
        int taken = 0;
        if (intent == null) {
            return taken;
        }

        List<Uri> offered = new ArrayList<>();
        String action = intent.getAction();
        // ACTION_VIEW brings one uri in its data; ACTION_SEND brings one and ACTION_SEND_MULTIPLE
        // brings a list in EXTRA_STREAM. Any other action leaves the list empty and returns 0.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (intent.getData() != null) {
                offered.add(intent.getData());
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri shared = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (shared != null) {
                offered.add(shared);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) {
                offered.addAll(many);
            }
        }

        // At most 50 uris are read, so an offer of 60 stores no more than 50, and the comparison
        // below then reports a failure to the host.
        for (Uri uri : offered.subList(0, Math.min(offered.size(), 50))) {
            if (uri != null && receive(uri)) {
                taken++;
            }
        }
        // A single fail() call covers every null, refused or unreadable uri, and any beyond the
        // cap.
        if (taken < offered.size()) {
            host.fail();
        }
        return taken;
    }

    private boolean receive(Uri uri) {
        // A content uri pointing back at this app's own share root must
        // not be read as input: that would pull our own outputs back in.
        if (!"content".equals(uri.getScheme())
                || authority().equals(uri.getAuthority())) {
            return false;
        }

        File root = incomingRoot();
        // Either the directory already exists or it must be creatable, otherwise nothing is read.
        if (!root.isDirectory() && !root.mkdirs()) {
            return false;
        }

        // Each received file gets three names over its life: <id>.part while copying, <id>.name
        // for the sender's name, and <id> once complete.
        String id = newId();
        File part = new File(root, id + ".part");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            boolean done;
            try (OutputStream out = new FileOutputStream(part)) {
                // A null stream from the resolver counts as not done; otherwise the result of
                // Util.copy, with its 60,000,000 byte limit, decides.
                done = in != null && Util.copy(
                        in, out, 60000000L);
            }
            if (!done) {
                return false;
            }
            // Keep the name the file was sent under.
            try (OutputStream out = new FileOutputStream(new File(root, id + ".name"))) {
                out.write(displayName(uri).getBytes("UTF-8"));
            }
            // The rename is the last step, so incoming() only ever sees ids whose copy and name
            // were both written.
            return part.renameTo(new File(root, id));
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            // After a successful rename the .part file no longer exists, so this deletes only what
            // a failed or interrupted copy left behind.
            if (part.exists()) {
                part.delete();
            }
        }
    }

    /** The name the sender put on it. This is sender controlled, so it is
     *  cleaned before use. */
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Providers that return no row or no column leave name null, and the last path segment
            // of the uri is used instead.
            if (cursor != null && cursor.moveToFirst()
                    && cursor.getColumnCount() > 0) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) { /* not every provider answers */ }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return Util.safeName(name);
    }

    /** Every file waiting for the page, as id and name. The contents do
     * not cross this bridge: the page reads them through incoming/<id>. */
    @JavascriptInterface
    public String incoming() {
        JSONArray out = new JSONArray();
        File[] files = incomingRoot().listFiles();
        if (files == null) {
            return out.toString();
        }
        for (File file : files) {
            // The .name sidecars and any .part files fail Util.isId and are skipped, leaving one
            // entry per completed file.
            if (!Util.isId(file.getName()))
                continue;
            try {
                out.put(new JSONObject()
                        .put("id", file.getName())
                        .put("name", readName(file.getName())));
            } catch (JSONException e) {
                // A JSON error drops the whole list rather than returning a partial one.
                return "[]";
            }
        }
        return out.toString();
    }

    private String readName(String id) {
        try (InputStream in = new FileInputStream(new File(incomingRoot(), id + ".name"))) {
            byte[] buffer = new byte[512];
            // An empty sidecar makes read() return -1, which max() turns into 0 and so into the
            // default name. At most 512 bytes are read, so longer names are cut off.
            int read = Math.max(0, in.read(buffer));
            return read == 0 ? "pack.zip" : new String(buffer, 0, read, "UTF-8");
        } catch (IOException e) {
            return "pack.zip";
        }
    }

    /** Opens a waiting file by id, for the page's incoming/ requests. */
    InputStream openIncoming(String id) throws IOException {
        // The id is checked before it is joined to the directory, so the page can only open names
        // that pass Util.isId.
        if (!Util.isId(id)) {
            throw new IOException("bad id");
        }
        return new FileInputStream(new File(incomingRoot(), id));
    }

    @JavascriptInterface
    public void incomingDone(String id) {
        // Removes both the file and its sidecar; an id failing Util.isId is ignored without any
        // answer.
        if (Util.isId(id)) {
            new File(incomingRoot(), id).delete();
            new File(incomingRoot(), id + ".name").delete();
        }
    }

    /**
     * Start a file to share. Returns the id, which addresses the file from
     * then on, or an empty string if the file could not be made.
     */
    @JavascriptInterface
    public String fileStart(String name) {
        String id = newId();
        File dir = new File(shareRoot(context), id);
        try {
            // The name is passed through Util.safeName before it becomes a file inside the new
            // share/<id> directory. A failed mkdirs or createNewFile gives the same empty answer
            // as an exception.
            boolean ok = dir.mkdirs()
                    && new File(dir, Util.safeName(name)).createNewFile();
            return ok ? id : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** A stored byte-file, reached by id and nothing else. */
    File outgoing(String id) {
        if (!Util.isId(id)) {
            return null;
        }
        File[] one = new File(shareRoot(context), id).listFiles();
        // A missing directory gives null from listFiles, and so does an id that is not a
        // directory; both, like an empty or crowded directory, resolve to no file.
        if (one == null || one.length != 1) {
            return null; // only ever one file in a share dir
        }
        return Util.sharedFile(shareRoot(context), id, one[0].getName());
    }

    @JavascriptInterface
    public boolean fileAppend(String id, String chunk) {
        File dest = outgoing(id);
        if (dest == null || chunk == null) {
            return false;
        }
        try {
            byte[] data;
            try {
                // Chunks are independent Base64 strings, so the page may split a file at any
                // multiple of three bytes.
                data = Base64.decode(chunk, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return false; // a malformed chunk must not answer an exception
            }
            // For example, a file already 149,999,000 bytes long with a 2,000 byte chunk would
            // reach 150,001,000, above the 150,000,000 limit, so nothing is written and the page
            // gets false.
            if (dest.length() + data.length > MAX_SHARED) {
                return false; // stop filling the phone
            }
            // Opened in append mode, so chunks land in the order the page sends them.
            try (OutputStream out = new FileOutputStream(dest, true)) {
                out.write(data);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private List<File> files(String json) {
        List<File> result = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(json);
            // Reads at most 50 ids; one id that resolves to no file empties the whole result, so a
            // list like [good, bad] shares or saves nothing.
            for (int i = 0; i < ids.length() && i < 50; i++) {
                File file = outgoing(ids.getString(i));
                if (file == null) {
                    return new ArrayList<>();
                }
                result.add(file);
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return result;
    }

    @JavascriptInterface
    public void fileShare(String json) {
        // An empty list reaches send, which reports the failure itself.
        send(files(json));
    }

    @JavascriptInterface
    public void fileSave(String json) {
        List<File> result = files(json);
        if (result.isEmpty()) {
            host.fail();
        } else {
            host.save(result);
        }
    }

    /** A shared file's address, keeping the file's own name. */
    Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(authority())
                .appendPath(file.getParentFile().getName())
                .appendPath(file.getName()).build();
    }

    private void send(List<File> files) {
        if (files.isEmpty()) {
            host.fail();
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        ClipData shareClip = null;
        String mime = Util.mime(files.get(0).getName());
        for (File file : files) {
            Uri uri = uriFor(file);
            uris.add(uri);
            if (!Util.mime(file.getName()).equals(mime)) {
                mime = "*/*";
            }
            if (shareClip == null) {
                shareClip = ClipData.newRawUri(file.getName(), uri);
            } else {
                shareClip.addItem(new ClipData.Item(uri));
            }
        }

        Intent share = new Intent(uris.size() == 1
                        ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType(mime);
        if (uris.size() == 1) {
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The read grant flag applies to the uris in the clip data, so every file is added there
        // as well as to EXTRA_STREAM.
        share.setClipData(shareClip);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, null);
        // The chooser carries the flag too, so the grant passes through it to whichever app the
        // user picks.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        host.share(chooser);
    }

    /** Copies this install's own apk, bare or zipped, into the share root. */
    File copyApp(boolean asZip) throws IOException {
        String base = "PASSPORT-" + version();
        // Uses the same fileStart/outgoing path as page files, so the copy gets its own share
        // directory and is pruned by tidy after a day.
        String id = fileStart(Util.safeName(base + (asZip ? ".zip" : ".apk")));
        File dest = id.isEmpty() ? null : outgoing(id);
        if (dest == null) {
            throw new IOException("could not create the file");
        }

        boolean built = false;
        try (FileInputStream in = new FileInputStream(apk());
             FileOutputStream out = new FileOutputStream(dest)) {
            if (!asZip) {
                // Capped at MAX_SHARED like page files.
                Util.copy(in, out, MAX_SHARED);
            } else {
                // "Store," not "deflate": an apk is mostly compressed
                // data already.
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.setLevel(0);
                    zip.putNextEntry(new ZipEntry(base + ".apk"));
                    Util.copy(in, zip, MAX_SHARED);
                    zip.closeEntry();
                    // The zip holds the apk under the same base name plus a plain text install
                    // note.
                    zip.putNextEntry(new ZipEntry("README.txt"));
                    zip.write(installNote(base + ".apk").getBytes("UTF-8"));
                    zip.closeEntry();
                }
            }
            built = true;
            return dest;
        } finally {
            if (!built) {
                // On any exception the half-written file and its share directory are removed, so
                // outgoing never later returns a partial copy.
                Util.deleteTree(dest.getParentFile());
            }
        }
    }

    static String installNote(String apkName) {
        // CRLF line ends, so the note displays with line breaks in plain text editors that expect
        // them.
        return "PASSPORT (test build, for the project team only)\r\n"
                + "\r\n"
                + "To install on an Android phone (version 7.0 or later):\r\n"
                + "1. Unzip this file.\r\n"
                + "2. Open " + apkName + ".\r\n"
                + "3. If the phone asks, allow installing apps from the "
                + "program you opened it with.\r\n"
                + "\r\n"
                + "Android may block or delay apps that do not come from "
                + "its store, and may ask for\r\n"
                + "an internet connection to check them. This app has not "
                + "been tested on all phones.\r\n";
    }

    /** Builds the app's own file off the ui thread, then shares or saves it. */
    private void appFile(boolean asZip, boolean share) {
        // Copying the apk is slow file work, so it runs on a fresh thread; the host methods it
        // calls must cope with being off the ui thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    List<File> files = new ArrayList<>();
                    files.add(copyApp(asZip));
                    if (share) {
                        send(files);
                    } else {
                        host.save(files);
                    }
                } catch (IOException e) {
                    // Any failure to build the copy ends as one generic failure on the host.
                    host.fail();
                }
            }
        }.start();
    }

    @JavascriptInterface
    public void shareApp(boolean asZip) {
        appFile(asZip, true);
    }

    @JavascriptInterface
    public void saveApp(boolean asZip) {
        appFile(asZip, false);
    }
}
