/*
 * Stand-in for the phone's gallery (the "media" provider): answers the file path of each picture
 * or video the phone stand-in hands back from a pick, as the gallery's data column does, and opens
 * the file.
 */
package cn.eldatra.lianzitong;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends ContentProvider {
    static final List<String> paths = new ArrayList<>();

    /** Adds a picture file and answers its content URI. */
    static Uri add(String path) {
        paths.add(path);
        return Uri.parse("content://media/external/images/media/" + paths.size());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the data column comes back, whatever projection is asked for; the real media
        // provider answers the columns that are asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1).endsWith(".mp4") ? "video/mp4" : "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
