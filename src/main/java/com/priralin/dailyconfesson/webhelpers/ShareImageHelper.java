/*
 * Downloads an image from a URL, saves it on the device and opens the system share chooser for it,
 * reporting to the caller through a Handler. The constructor shows a progress dialog at once;
 * run() then downloads, saves and shares, and closes that dialog on every exit path. Above Q the
 * bitmap is saved through SaveMediaUtil; on Q and below it is written under a DailyConfession
 * folder in external storage. Any exception ends with message 14.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.SaveMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareImageHelper implements Runnable {

    private Activity mActivity;
    private Handler mRespHandler;
    private String mShortName;
    private String mImageUrl;
    private ProgressDialog mProgressDialog;


    /**
     * Shows the dialog during construction, so the helper must be created on a thread that can
     * show dialogs for mActivity.
     */
    public ShareImageHelper(Activity activity, String shortName,String imageurl, Handler handler) {

        mActivity = activity;
        mShortName = shortName;
        mImageUrl = imageurl;
        mRespHandler = handler;

        prepareAndShowProgressDialog();
    }

    private void prepareAndShowProgressDialog() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }


    @Override
    public void run() {

        try {
            URL url = new URL(mImageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            // Strictly greater than Q, so API 29 itself takes the external-storage branch; if
            // saveImage returns null nothing is shared and no message is sent, though finally
            // still closes the dialog.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
                Uri uri=  SaveMediaUtil.saveImage(mActivity,myBitmap,mShortName);
                if(uri!=null){
                    share(uri);
                }

            }else {


                String root = Environment.getExternalStorageDirectory() + "/DailyConfession";
                File myDir = new File(root);

                if (!myDir.exists()) {
                    myDir.mkdir();
                }
                root = Environment.getExternalStorageDirectory() + "/DailyConfession";

                File file = new File(root, mShortName);

                // An existing file with the same short name is shared unchanged and the new bitmap
                // is not written over it.
                if (!file.exists()) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Rethrown so the outer catch sends message 14 and no share is attempted.
                        throw e;
                    }
                }

                share(Uri.fromFile(file));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            mRespHandler.sendEmptyMessage(14);
        }finally {
            // Runs on success and failure alike, so the dialog closes even when an exception skips
            // share().
            if (mProgressDialog != null && !mActivity.isFinishing()) {
                mProgressDialog.dismiss();
            }
        }

    }

    private void share(Uri uri){

        if (mProgressDialog != null && !mActivity.isFinishing()) {
            mProgressDialog.dismiss();
        }

        // Replaces the current VM policy with an empty one, dropping StrictMode's file-URI
        // exposure check so the legacy branch's file Uri can go to other apps.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        mRespHandler.sendEmptyMessage(26);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        // The text extra carries a store link built from the running package name.
        intent.putExtra(Intent.EXTRA_TEXT,"Shared from https://play.google.com/store/apps/details?id="+ DailyVersesApplication.getContext().getPackageName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.text_share_image)));
    }
}
