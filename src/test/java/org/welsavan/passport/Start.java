package org.welsavan.passport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the real MainActivity under Robolectric, Android's host here, as Android would,
 * from the launcher or, given -Dfiles=a.zip,b.zip, with those files sent to it. It is not part of
 * the default test run: mvn -q test -Dtest=Start [-Dfiles=a.zip,b.zip]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        // The sending app's part: a content uri for each file, answered from that file.
        ArrayList<Uri> sent = new ArrayList<>();
        for (String path : System.getProperty("files", "").split(",")) {
            if (path.isEmpty()) {
                continue;
            }
            File file = new File(path);
            Uri uri = Uri.parse("content://sender/" + Uri.encode(file.getName()));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> open(file));
            sent.add(uri);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (sent.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, sent.get(0));
        } else if (sent.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/zip")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();

        String loaded = shadowOf(activity.web).getLastLoadedUrl();
        WebResourceResponse page = activity.serve(Uri.parse(loaded));
        Bridge bridge = (Bridge) shadowOf(activity.web).getJavascriptInterface("PassportNative");
        System.out.println("loaded:     " + loaded);
        System.out.println("served:     " + page.getStatusCode() + " " + page.getMimeType()
                + "; charset " + page.getEncoding());
        System.out.println("info():     " + bridge.info());
        System.out.println("incoming(): " + bridge.incoming());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast:      " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets the threads that the activity and the bridge started finish, then runs what they
     * handed to the ui thread. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Class<?> outer = thread.getClass().getEnclosingClass();
            if (outer == MainActivity.class || outer == Bridge.class) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FileInputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
