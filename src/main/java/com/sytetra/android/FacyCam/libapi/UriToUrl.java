/*
 * A file Uri yields its path directly, a content Uri is resolved by reading the DATA column
 * through the content resolver, and any other scheme yields null.
 */
package com.sytetra.android.FacyCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Maps a file or content Uri to its file path. */
public class UriToUrl {
    /** Returns the file path, or null when the Uri names none. */
    public static String get(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // A null cursor, a missing column or an empty result all leave path null, and the cursor
        // is closed once it has been checked.
        if (cursor != null) {
            int col = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (col >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(col);
            }
            cursor.close();
        }
        return path;
    }
}
