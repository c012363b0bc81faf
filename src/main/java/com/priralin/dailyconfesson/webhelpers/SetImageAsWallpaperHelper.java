/*
 * Downloads an image from a URL and sets it as the device wallpaper. It reports to an Android
 * Handler with empty message code 15 on success or 14 on failure. On Android versions above Q, the
 * image is first saved through SaveMediaUtil and read back from the media store. On older versions
 * it is stored as a PNG under a DailyConfession folder in external storage, named by mShortName,
 * and an existing file with that name is reused.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.util.SaveMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetImageAsWallpaperHelper implements Runnable {

    /**
     * File name for the saved copy. On older versions, an existing file with this name is used
     * instead of the new download.
     */
    private String mShortName;
    private Handler mRespHandler;
    private String mImageUrl;

    public SetImageAsWallpaperHelper(String shortName, String imageUrl, Handler respHandler) {
        mShortName = shortName;
        mImageUrl = imageUrl;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        Bitmap wallpaperBitmap = null;
        try {
            URL url = new URL(mImageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            InputStream input = connection.getInputStream();
            wallpaperBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            // Strictly greater than Q, so a device on Q itself takes the file branch. If saveImage
            // returns null, no message is sent at all.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Uri imageUri = SaveMediaUtil.saveImage(DailyVersesApplication.getContext(), wallpaperBitmap, mShortName);
                if (imageUri != null) {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(DailyVersesApplication.getContext().getContentResolver(), imageUri);
                    setAsWallpaper(bitmap);
                }
            } else {
                File appDir = new File(Environment.getExternalStorageDirectory() + "/DailyConfession");
                if (!appDir.exists()) {
                    appDir.mkdir();
                }
                File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", mShortName);

                // The download above has already happened, but an existing file with the same name
                // takes precedence over it.
                if (sdImageMainDirectory.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(sdImageMainDirectory.getAbsolutePath());
                    setAsWallpaper(bitmap);
                } else {
                    FileOutputStream oStream = new FileOutputStream(sdImageMainDirectory);
                    // decodeStream returns null for data it cannot decode. compress then throws,
                    // and the outer catch sends 14.
                    wallpaperBitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                    oStream.close();

                    setAsWallpaper(wallpaperBitmap);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(14);
        }
    }

    /**
     * Errors while setting the wallpaper are caught here and send 14 without reaching the caller's
     * catch.
     */
    private void setAsWallpaper(Bitmap bitmap) {
        try {
            WallpaperManager wallp = WallpaperManager.getInstance(DailyVersesApplication.getContext());
            wallp.setBitmap(bitmap);
            mRespHandler.sendEmptyMessage(15);
        } catch (Exception ex) {
            ex.printStackTrace();
            mRespHandler.sendEmptyMessage(14);
        }
    }
}
