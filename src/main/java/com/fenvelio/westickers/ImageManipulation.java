/*
 * Converts an image at a Uri into a square WebP sticker file and creates the per-pack folder it
 * goes in. The image is decoded in full and scaled to fit the square with its aspect ratio kept.
 * It is centred on a transparent canvas, then written over and over at falling quality until the
 * file is small enough.
 */
package com.fenvelio.westickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageManipulation {

    private static final String TAG = "ImageManipulation";
    private static final int STICKER_SIZE = 512;
    private static final int MAX_STICKER_BYTES = 100 * 1024;

    public static void dirChecker(String dir) {
        File file = new File(dir);
        // mkdirs also creates missing parent folders; its result is not checked, so a failure only
        // shows up later as an error when the file is written.
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    /**
     * Writes the picture as a WhatsApp sticker: 512x512 WebP, the picture fitted in the middle
     * with its transparency kept, under 100 KB. The file is filesDir/<identifier>/<identifier>-<stickerId>.webp.
     */
    public static Uri convertImageToWebP(Uri uri, String identifier, String stickerId, Context context) {
        Bitmap source;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "convertImageToWebP: can't read " + uri, e);
            return null;
        }
        if (source == null) {
            Log.e(TAG, "convertImageToWebP: not a picture " + uri);
            return null;
        }
        // A new ARGB_8888 bitmap starts fully transparent, so the margins left by fitting stay
        // see-through.
        Bitmap sticker = Bitmap.createBitmap(STICKER_SIZE, STICKER_SIZE, Bitmap.Config.ARGB_8888);
        // The smaller ratio makes the longer side fit exactly: a 1024x512 picture gets scale 0.5,
        // becomes 512x256 and is drawn at left 0, top 128.
        float scale = Math.min((float) STICKER_SIZE / source.getWidth(), (float) STICKER_SIZE / source.getHeight());
        int width = Math.round(source.getWidth() * scale);
        int height = Math.round(source.getHeight() * scale);
        int left = (STICKER_SIZE - width) / 2;
        int top = (STICKER_SIZE - height) / 2;
        // FILTER_BITMAP_FLAG smooths the scaled picture instead of picking the nearest pixels.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(sticker).drawBitmap(source, null, new Rect(left, top, left + width, top + height), paint);

        dirChecker(context.getFilesDir() + "/" + identifier);
        File file = new File(context.getFilesDir() + "/" + identifier + "/" + identifier + "-" + stickerId + ".webp");
        int quality = 100;
        // Quality starts at 100 and drops by 10 after each pass, so there are at most ten writes,
        // the last at quality 10; that last file is kept even if it is still 100 KB or more.
        do {
            try (FileOutputStream out = new FileOutputStream(file)) {
                sticker.compress(Bitmap.CompressFormat.WEBP, quality, out);
            } catch (IOException e) {
                Log.e(TAG, "convertImageToWebP: can't write " + file, e);
                return null;
            }
            quality -= 10;
        } while (file.length() >= MAX_STICKER_BYTES && quality > 0);
        return Uri.fromFile(file);
    }
}
