package com.priralin.dailyconfesson.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Saves pictures into the shared "Pictures/DailyConfession" folder and resolves
 * the file path behind a saved picture's uri.
 */
public class SaveMediaUtil {

    private static final String FOLDER_NAME = "DailyConfession";

    /**
     * Saves the bitmap under the given file name and returns its uri, or null when it could not be saved.
     * A picture saved earlier by the app under the same name is overwritten.
     */
    public static Uri saveImage(Context context, Bitmap bitmap, String fileName) {
        if (context == null || bitmap == null || fileName == null || fileName.length() == 0) {
            return null;
        }

        Bitmap.CompressFormat format = getCompressFormat(fileName);
        String mimeType = (format == Bitmap.CompressFormat.PNG) ? "image/png" : "image/jpeg";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToMediaStore(context, bitmap, fileName, format, mimeType);
        } else {
            return saveToPicturesDir(context, bitmap, fileName, format, mimeType);
        }
    }

    /**
     * Returns the file path of the picture behind the uri, or the uri's own path when
     * the media store doesn't know it.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (path == null) {
            path = uri.getPath();
        }
        return path;
    }

    private static Uri saveToMediaStore(Context context, Bitmap bitmap, String fileName,
                                        Bitmap.CompressFormat format, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        String relativePath = Environment.DIRECTORY_PICTURES + File.separator + FOLDER_NAME;

        Uri savedUri = findSavedImage(resolver, fileName, relativePath);
        if (savedUri != null && writeBitmap(resolver, savedUri, bitmap, format)) {
            return savedUri;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        if (uri == null) {
            return null;
        }

        if (!writeBitmap(resolver, uri, bitmap, format)) {
            try {
                resolver.delete(uri, null, null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return null;
        }

        ContentValues published = new ContentValues();
        published.put(MediaStore.Images.Media.IS_PENDING, 0);
        try {
            resolver.update(uri, published, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return uri;
    }

    private static Uri saveToPicturesDir(Context context, Bitmap bitmap, String fileName,
                                         Bitmap.CompressFormat format, String mimeType) {
        File picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER_NAME);
        if (!picturesDir.exists() && !picturesDir.mkdirs()) {
            return null;
        }

        File file = new File(picturesDir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, 100, out)) {
                return null;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }

        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{mimeType}, null);
        return Uri.fromFile(file);
    }

    private static Uri findSavedImage(ContentResolver resolver, String fileName, String relativePath) {
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DISPLAY_NAME + "=? AND "
                + MediaStore.Images.Media.RELATIVE_PATH + "=?";
        String[] selectionArgs = {fileName, relativePath + File.separator};
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static boolean writeBitmap(ContentResolver resolver, Uri uri, Bitmap bitmap,
                                       Bitmap.CompressFormat format) {
        OutputStream out = null;
        try {
            out = resolver.openOutputStream(uri, "wt");
            if (out == null) {
                return false;
            }
            boolean written = bitmap.compress(format, 100, out);
            out.flush();
            return written;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static Bitmap.CompressFormat getCompressFormat(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
