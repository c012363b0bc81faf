package com.priralin.dailyconfesson.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves pictures into the shared "Pictures/DailyConfession" folder and resolves
 * the file path behind a saved picture's uri.
 */
public class SaveMediaUtil {

    private static final String FOLDER_NAME = "DailyConfession";

    /** Saves the bitmap as a JPEG under the given file name; returns its uri, or null when it could not be saved. */
    public static Uri saveImage(Context context, Bitmap bitmap, String fileName) {
        try {
            // From Android 10 (Q), pictures go in through MediaStore with RELATIVE_PATH; direct
            // file paths are used only on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + FOLDER_NAME);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // When insert returns null, nothing is written and the method returns null.
                if (uri != null) {
                    OutputStream out = context.getContentResolver().openOutputStream(uri);
                    // Quality 100 is the highest JPEG quality and gives the largest file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                }
                return uri;
            }
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
            // A folder that cannot be made shows up as an IOException from FileOutputStream, so
            // the method returns null.
            folder.mkdirs();
            // An existing file with the same name is overwritten.
            File file = new File(folder, fileName);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the file path of the picture behind the uri, or the uri's own path when the media store doesn't know it. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = null;
        // Only the DATA column is asked for. For uris outside the media store the cursor can be
        // null or empty.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        // The fallback covers such uris; a file uri, for example, gives its path directly.
        return path != null ? path : uri.getPath();
    }
}
