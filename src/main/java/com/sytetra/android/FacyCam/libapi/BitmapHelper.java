/*
 * Decodes images from files, byte arrays and content Uris and always asks for mutable bitmaps, so
 * callers can draw on or flip them in place. A decode bounded by a size runs twice: a bounds-only
 * pass fills outWidth and outHeight, then sampleOptions picks a power-of-two sample for the real
 * decode. modifyOrientation then turns a decoded bitmap upright from the file's EXIF tag, and
 * flipH mirrors it in place. saveBitmapJPG and saveBitmapPNG write the result to a file.
 * decodeBitmapFromURI reads through the static context, so init must run before it.
 */
package com.sytetra.android.FacyCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Bitmap decoding (always mutable results), EXIF orientation, flipping, saving and text images. */
public class BitmapHelper {
    /**
     * Lazily created by getInstance; every member is static, so the instance holds no state of its
     * own.
     */
    public static BitmapHelper instance = null;
    /**
     * Set by init; only decodeBitmapFromURI reads it.
     */
    public static Context context = null;

    public static BitmapHelper getInstance() {
        if (instance == null) {
            instance = new BitmapHelper();
        }
        return instance;
    }

    public static void init(Context context) {
        // The application context is kept rather than the one passed, so a static field never
        // holds an Activity.
        BitmapHelper.context = context.getApplicationContext();
    }

    /** Smallest power-of-two sample that fits the image within reqW x reqH. */
    private static BitmapFactory.Options sampleOptions(BitmapFactory.Options bounds, int reqW, int reqH) {
        int sample = 1;
        // Integer division, doubling while either side still exceeds the request: 4000x3000 into
        // 1024x1024 gives 2000x1500 at sample 2 and 1000x750 at sample 4, so the sample is 4.
        while (bounds.outWidth / sample > reqW || bounds.outHeight / sample > reqH) {
            sample *= 2;
        }
        return mutableOptions(sample);
    }

    private static BitmapFactory.Options mutableOptions(int sample) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Math.max turns a sample of 0 or less from decodeBitmapFromFile(path, sample) into 1.
        opts.inSampleSize = Math.max(1, sample);
        // A mutable result lets flipH and drawing code change the pixels without copying.
        opts.inMutable = true;
        return opts;
    }

    private static BitmapFactory.Options boundsOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight.
        opts.inJustDecodeBounds = true;
        return opts;
    }

    public static Bitmap decodeBitmapFromFile(String path, int reqW, int reqH) {
        BitmapFactory.Options bounds = boundsOptions();
        // This first pass only measures; the second pass decodes at the sample worked out from
        // these bounds.
        BitmapFactory.decodeFile(path, bounds);
        return BitmapFactory.decodeFile(path, sampleOptions(bounds, reqW, reqH));
    }

    public static Bitmap decodeBitmapFromFile(String path, int sample) {
        return BitmapFactory.decodeFile(path, mutableOptions(sample));
    }

    public static Bitmap decodeBitmapFromData(byte[] data, int reqW, int reqH) {
        BitmapFactory.Options bounds = boundsOptions();
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return BitmapFactory.decodeByteArray(data, 0, data.length, sampleOptions(bounds, reqW, reqH));
    }

    public static Bitmap decodeBitmapFromURI(Uri uri, int reqW, int reqH) throws Exception {
        BitmapFactory.Options bounds = boundsOptions();
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        // The bounds pass consumes the stream, so the Uri is opened a second time for the real
        // decode.
        in.close();
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, sampleOptions(bounds, reqW, reqH));
        in.close();
        return bitmap;
    }

    /** Turns bitmap upright by the EXIF orientation of the file at path (a mutable result). */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) throws Exception {
        // A missing tag reads as ORIENTATION_NORMAL, which reaches default and returns the input
        // untouched and not recycled.
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.postScale(1, -1); break;
            // Transpose is a 90-degree turn followed by a left-right mirror; transverse is the
            // same with 270 degrees.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.postRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.postRotate(270); matrix.postScale(-1, 1); break;
            default: return bitmap;
        }
        // The transformed bitmap need not be mutable, so it is copied as ARGB_8888 below to keep
        // the mutable-result promise.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (!result.isMutable()) {
            result = result.copy(Bitmap.Config.ARGB_8888, true);
        }
        // createBitmap can hand back the same object, so the input is recycled only when a new
        // bitmap was made; after any change, callers must use the returned bitmap and not the one
        // they passed in.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /** Mirrors a mutable bitmap left-right in place. */
    public static void flipH(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Works one row at a time, so only a width-sized buffer is needed; setPixels needs a
        // mutable bitmap, as the decoders here return.
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            // Swaps from both ends toward the middle; for an odd width the centre pixel stays
            // where it is.
            for (int i = 0, j = w - 1; i < j; i++, j--) {
                int t = row[i];
                row[i] = row[j];
                row[j] = t;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    public static boolean saveBitmapJPG(Bitmap bitmap, String path) {
        // JPEG at quality 95; PNG is lossless, so the 100 passed for it does not change the
        // output.
        return saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, 95);
    }

    public static boolean saveBitmapPNG(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG, 100);
    }

    private static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // The result of compress is returned, so a failed encode gives false even after the
            // file was opened.
            boolean ok = bitmap.compress(format, quality, out);
            out.close();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when the media store already lists the file. */
    public static boolean isExistContentUri(Context context, File file) {
        // Matches the DATA column against the absolute path; a null cursor counts as not found.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /** Draws text (one line per line of text) in the typeface and colour, with a dark shadow if asked. */
    public static Bitmap text2Bitmap(String text, Typeface typeface, int color, boolean shadow) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        // Text is 40 dp; with a shadow there are 4 dp of padding on each side, so the blur and
        // offset stay inside the bitmap, and without one only 2 px.
        paint.setTextSize(AppUtil.dp2Px(40));
        int pad = shadow ? AppUtil.dp2Px(4) : 2;
        if (shadow) {
            // Radius and x and y offsets are all half the padding: with a padding of 8 px, the
            // radius is 4 and the offset is 4,4.
            paint.setShadowLayer(pad / 2f, pad / 2f, pad / 2f, Color.argb(160, 0, 0, 0));
        }
        String[] lines = text.split("\n");
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // Starts at 1, so an empty text still gives a bitmap at least 1 px wide plus padding.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        // Height is one font line per text line: 3 lines at a lineHeight of 50.4 give ceil(151.2)
        // = 152, plus two paddings.
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + pad * 2,
                (int) Math.ceil(lineHeight * lines.length) + pad * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            // drawText takes the baseline, so subtracting the negative ascent puts the top of the
            // first line at pad, and each later line one lineHeight lower.
            canvas.drawText(lines[i], pad, pad - fm.ascent + i * lineHeight, paint);
        }
        return bitmap;
    }
}
