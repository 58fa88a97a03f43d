/*
 * Each entry point resolves the uri through file(), which takes exactly two path segments, an id
 * and a name, and passes them to Util.sharedFile under Bridge.shareRoot; a uri that does not reach
 * an existing regular file is treated as absent. openFile then opens it for reading only, query
 * reports its name and size, and getType maps its ending to a type, while every write entry point
 * throws. No state is kept between calls, since the root is looked up from the context on each
 * request.
 */
package org.welsavan.passport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Serves the share root to the app a share was sent to, read-only, at the uris that
 * {@link Bridge#uriFor} makes: content://&lt;package&gt;.share/&lt;id&gt;/&lt;name&gt;. */
public class ShareProvider extends ContentProvider {

    /**
     * Nothing to prepare: the root is found per request, so creation cannot fail.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /** The shared file a uri names, or null when it names none. */
    private File file(Uri uri) {
        List<String> path = uri.getPathSegments();
        // A bare id, or a name nested one folder deeper, gives another count and names nothing.
        if (path.size() != 2) {
            return null;
        }
        // sharedFile refuses a decoded name that safeName would change, so a segment sent as
        // "a%2Fb" decodes to "a/b", becomes "a_b", and is refused.
        File file = Util.sharedFile(Bridge.shareRoot(getContext()), path.get(0), path.get(1));
        // Folders and missing files count as not found, not as errors.
        return file != null && file.isFile() ? file : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // An unknown uri and any mode but "r", such as "w" or "rw", fail in the same way.
        if (file == null || !"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = file(uri);
        if (file == null) {
            return null;
        }
        // A null projection asks for every column, which here means the two known ones.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // Only the columns receiving apps ask for are known; others are left out.
        List<String> columns = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                row.add(file.length());
            }
        }
        // If the projection named neither known column, the cursor has no columns but still holds
        // one row.
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        // Goes by the name's ending alone, so a name with no known ending gives
        // application/octet-stream.
        return file == null ? null : Util.mime(file.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The writes all throw instead of returning 0 or null, so a caller cannot mistake a
        // refusal for success.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
