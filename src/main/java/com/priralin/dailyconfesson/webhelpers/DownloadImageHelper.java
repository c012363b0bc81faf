/*
 * Downloads an image from a URL, decodes it into a Bitmap and stores it on the device, then tells
 * the caller's Handler where it went. Success sends message 12 with the file path as obj, and any
 * exception sends empty message 13. On Android versions newer than Q, SaveMediaUtil stores the
 * bitmap and FileHelper turns the returned Uri into a path. On older versions the bitmap is
 * written as a PNG into a DailyConfession folder under external storage.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.util.FileHelper;
import com.priralin.dailyconfesson.util.SaveMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageHelper implements Runnable {

    private Handler mRespHandler;
    private String mShortName;
    private String mImageUrl;

    public DownloadImageHelper(String shortName, String imageUrl, Handler respHandler)
    {
        mShortName = shortName;
        mImageUrl = imageUrl;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(mImageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap imageBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            // Q is API level 29, so this branch covers API 30 and later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Uri uri = SaveMediaUtil.saveImage(DailyVersesApplication.getContext(), imageBitmap, mShortName);
                if (uri != null) {
                    String imagePath = new FileHelper(DailyVersesApplication.getContext()).getRealPathFromUri(uri);
                    Message message = mRespHandler.obtainMessage();
                    message.what = 12;
                    message.obj = imagePath;
                    mRespHandler.sendMessage(message);
                } else {
                    // A null Uri from SaveMediaUtil is reported as the same failure message as an
                    // exception.
                    mRespHandler.sendEmptyMessage(13);
                }
            } else {
                File dirFile = new File(Environment.getExternalStorageDirectory() + "/DailyConfession");
                if (!dirFile.exists()) {
                    // The result of mkdir is not checked; if the folder still does not exist, the
                    // FileOutputStream below throws and 13 is sent.
                    dirFile.mkdir();
                }

                // dirFile is reused here to point at the target file named by mShortName inside
                // the folder.
                dirFile = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", mShortName);
                // An existing file with that name is reported as the result and left unchanged,
                // even though the image was already downloaded above.
                if (dirFile.exists()) {
                    Message message = mRespHandler.obtainMessage();
                    message.what = 12;
                    message.obj = dirFile.getAbsolutePath();
                    mRespHandler.sendMessage(message);
                    return;
                }

                FileOutputStream fos = new FileOutputStream(dirFile);
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

                Message message = mRespHandler.obtainMessage();
                message.what = 12;
                message.obj = dirFile.getAbsolutePath();
                mRespHandler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(13);
        }
    }
}
