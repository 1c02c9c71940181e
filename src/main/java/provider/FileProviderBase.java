/*
 * getUriForFile turns a file under the cache dir into a content URI of its relative path, and
 * fileFor maps such a URI back to a file, rejecting any path that resolves outside the cache dir.
 * openFile and query go through fileFor. getType only looks at the extension, and insert, update
 * and delete always throw.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files of the app's cache dir read-only, by content URIs made with getUriForFile, so
 * that another app (an external player) can read them.
 */
public abstract class FileProviderBase extends ContentProvider {

    /** content://authority/path, the path relative to the cache dir. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            // The trailing separator stops a sibling such as cache2 from passing the prefix test.
            String root = context.getCacheDir().getCanonicalPath() + File.separator;
            // Canonical paths resolve .. and symbolic links before the check.
            String path = file.getCanonicalPath();
            if (!path.startsWith(root)) {
                throw new IllegalArgumentException("Not in the cache dir: " + file);
            }
            // Example: cacheDir/sub/a b.m3u gives the path sub/a%20b.m3u, since Uri.encode leaves
            // the slash as it is.
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(path.substring(root.length()), "/")).build();
        } catch (IOException e) {
            // An I/O failure while resolving surfaces like a file outside the dir, as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot resolve " + file, e);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            File root = getContext().getCacheDir().getCanonicalFile();
            // The decoded URI path is joined under root and made canonical, so any .. is resolved
            // before the check sees the real target.
            File file = new File(root, uri.getPath()).getCanonicalFile();
            // The root itself fails too, since its path lacks the trailing separator.
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new SecurityException("Not in the cache dir: " + uri);
            }
            return file;
        } catch (IOException e) {
            // Resolution errors surface as a missing file.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Whatever mode is asked for, the file is opened read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A URI that cannot be resolved gives no cursor, while one outside the cache dir
            // throws SecurityException instead.
            return null;
        }
        // Without a projection, the display name and size columns are returned.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        // Columns other than name and size stay null in the single row.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        // Only .m3u gets a specific type, the same playlist type the external player channel sets
        // on its intent.
        return path != null && path.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
