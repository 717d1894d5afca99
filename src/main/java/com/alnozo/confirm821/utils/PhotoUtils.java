/*
 * Helps with photo files: it creates a unique empty JPEG file, copies a gallery picture into such
 * a file, decodes a file into a size-reduced Bitmap, and encodes a Bitmap as JPEG bytes or as
 * Base64 text of JPEG or PNG. createImageFile is the common starting point for the camera capture
 * and the gallery copy, and the class keeps no state.
 */
package com.alnozo.confirm821.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PhotoUtils {

    /**
     * Creates an empty, uniquely named JPEG file in the app's pictures folder.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files folder is used instead.
        if (storageDir == null) {
            storageDir = context.getFilesDir();
        }
        // The result of mkdirs is ignored; an unusable folder makes createTempFile throw
        // IOException.
        storageDir.mkdirs();
        // createTempFile inserts a random number between prefix and suffix, so two calls in the
        // same second still give different files.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Copies the picture chosen in the gallery into a new file of the app and returns its path.
     */
    public static String saveImageFromGallery(Uri uri, Context context) {
        try {
            File file = createImageFile(context);
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the picture in the file, sampled down to about the requested size.
     */
    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // The factor doubles while both sides, divided by the next factor, still reach the
        // requested size. For 8000x6000 and 1024x1024, factor 2 gives 4000x3000 and 4 gives
        // 2000x1500, but 8 would give 750 rows, so the loop stops at 4.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static byte[] convertBitmapTobyte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90 trades a little detail for a smaller payload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    public static String encodeTobase64(Bitmap bitmap) {
        // NO_WRAP yields one line of Base64 with no line breaks.
        return Base64.encodeToString(convertBitmapTobyte(bitmap), Base64.NO_WRAP);
    }

    public static String encodeTobase64PNG(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect, and transparency is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
