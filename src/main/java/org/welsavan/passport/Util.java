package org.welsavan.passport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Small rules shared by the activity, the bridge and the share provider. */
final class Util {

    /** The name a file gets when nothing usable is left of the one it came with. */
    private static final String DEFAULT_NAME = "pack.zip";

    /** A file name's longest UTF-8 form: one name on the disk, and within the 512 bytes that
     * Bridge.readName reads. */
    private static final int MAX_NAME_BYTES = 255;

    // The app's own table: Android's MimeTypeMap is not everywhere it runs.
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("js", "text/javascript");
        TYPES.put("css", "text/css");
        TYPES.put("json", "application/json");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("png", "image/png");
        TYPES.put("txt", "text/plain");
        TYPES.put("zip", "application/zip");
        TYPES.put("apk", "application/vnd.android.package-archive");
    }

    private Util() {
    }

    /** The asset path under www/ for a url path, or null when there is none or it would leave
     * that folder. */
    static String assetPath(String path) {
        if (path == null) {
            return null;
        }
        String asset = path.startsWith("/") ? path.substring(1) : path;
        for (String segment : asset.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        return asset;
    }

    /** The type by the name's ending; never null. */
    static String mime(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /** Copies in to out. True when it all fit in limit bytes; false, having written no more
     * than the limit, when it did not. */
    static boolean copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            if (read > limit - total) {
                out.write(buffer, 0, (int) (limit - total));
                return false;
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return true;
    }

    /** Lowercase hex. */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16))
                    .append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /** The SHA-256 of a signing certificate, in hex. */
    static String fingerprint(byte[] certificate) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(certificate));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** A sender's or the page's name made safe as one file's name in one folder. */
    static String safeName(String name) {
        if (name == null) {
            return DEFAULT_NAME;
        }
        StringBuilder safe = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < name.length(); i = name.offsetByCodePoints(i, 1)) {
            int c = name.codePointAt(i);
            if (c == '/' || c == '\\' || Character.isISOControl(c)) {
                c = '_';
            }
            String one = new String(Character.toChars(c));
            bytes += one.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > MAX_NAME_BYTES) {
                break;
            }
            safe.append(one);
        }
        String result = safe.toString().trim();
        return result.isEmpty() || result.equals(".") || result.equals("..")
                ? DEFAULT_NAME : result;
    }

    /** Exactly what Bridge.newId makes: 32 lowercase hex digits. */
    static boolean isId(String s) {
        return s != null && s.matches("[0-9a-f]{32}");
    }

    /** The file root/id/name, or null when the id is no id or the name is not a safe name. */
    static File sharedFile(File root, String id, String name) {
        if (!isId(id) || name == null || !name.equals(safeName(name))) {
            return null;
        }
        return new File(new File(root, id), name);
    }
}
