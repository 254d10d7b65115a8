package cn.eldatra.lianzitong.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked picture's URI into its file path: a file URI gives its path, a content URI the
 * file its provider names in the data column. Null when neither is known.
 */
public class Uri2Path {

    public static String getPath(Context context, Uri uri) {
        // A file URI carries the path itself, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // try-with-resources closes the cursor. Any failure, including a provider without the data
        // column, ends in null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception ignored) {
        }
        // Reached when the query finds no row or fails.
        return null;
    }
}
