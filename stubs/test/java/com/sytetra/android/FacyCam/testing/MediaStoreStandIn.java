// Stand-in for the phone's media store under Robolectric: the "media" provider's images, kept in an in-memory SQLite table.
package com.sytetra.android.FacyCam.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Robolectric's own media provider takes no _data on insert and deletes by id only, while the app
 * deletes by _data; install() puts this one in its place. Rows hold _data, _size and date_added;
 * selections, their arguments and the order are SQLite's.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /** Registers an image file as the media scanner does: its path, size and time (s). */
    public static Uri addImage(File f) {
        ContentValues v = new ContentValues();
        v.put(Media.DATA, f.getAbsolutePath());
        v.put(Media.SIZE, f.length());
        v.put(Media.DATE_ADDED, f.lastModified() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Copies the tree under dir into dest and registers its images. */
    public static void placePhotos(File dir, File dest) throws IOException {
        dest.mkdirs();
        for (File f : dir.listFiles()) {
            File to = new File(dest, f.getName());
            if (f.isDirectory()) {
                placePhotos(f, to);
            } else {
                Files.copy(f.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                if (f.getName().matches("(?i).*\\.(jpe?g|png)")) addImage(to);
            }
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String where, String[] args, String order) {
        return db.query("images", proj, where, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return db.delete("images", where, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return db.update("images", values, where, args);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }
}
