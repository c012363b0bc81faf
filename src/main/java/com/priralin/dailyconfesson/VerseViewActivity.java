/*
 * Shows one dated devotional picture and lets the user save it, set it as wallpaper, share it or
 * like it. The picture's date comes from the "date" extra, or else from the clock. Each network
 * action runs as a helper Runnable on a new Thread and reports back by posting an integer-coded
 * Message to RespHandler. RespHandler runs on the main thread, updates the views and dismisses the
 * shared progress dialog. mBlessingPicture is set only when a code-4 result arrives, and every
 * action method returns without effect while it is still null, so the buttons do nothing until the
 * first fetch succeeds.
 */
package com.priralin.dailyconfesson;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.AdmobUtils;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utils;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.GetBlessingPictureHelper;
import com.priralin.dailyconfesson.webhelpers.GetLikeHelper;
import com.priralin.dailyconfesson.webhelpers.LikePictureHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;
import com.priralin.dailyconfesson.webhelpers.UnlikePictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;

public class VerseViewActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton mSaveBtn;
    private ImageButton mLikeBtn;
    private ImageButton mWallpaperBtn;
    private ImageButton mShareBtn;
    private ImageView mBlessingImage;
    private ProgressBar mBlessingLoading;

    private TextView mLikesCountTv;
    private ImageView mLikesCountImage;

    private ImageView imgBack;

    /**
     * The picture currently on screen, read by every action. Replaced only by handler messages
     * carrying code 4.
     */
    private BlessingPicture mBlessingPicture;
    /**
     * One dialog shared by all blocking operations. Whichever result message arrives next
     * dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Passed to every helper so their results come back through one switch on msg.what.
     */
    private RespHandler mRespHanlder;
    private BlessingFragmentRespHandler blessingFragmentRespHandler;
    /**
     * Recomputed on each save, wallpaper or share click, so it never carries a stale answer from
     * an earlier click.
     */
    boolean hasPermission;
    /**
     * Holds the most recent permission request; each click that lacks permission replaces it.
     */
    PermissionFragment permissionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verse_image);
        setupUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Action bar hiding needs the AppCompat theme to supply an action bar, since
     * getSupportActionBar() is dereferenced directly.
     */
    private void setupUI() {

        getSupportActionBar().hide();
        // Both handlers are created here, on the main thread, so they bind to the main looper and
        // their handleMessage runs where views may be touched.
        blessingFragmentRespHandler = new BlessingFragmentRespHandler();
        mRespHanlder = new RespHandler();
        mBlessingImage = findViewById(R.id.blessing_image);
        mBlessingLoading = findViewById(R.id.blessing_loading);
        imgBack=(ImageView)findViewById(R.id.imgBack);
        mSaveBtn = findViewById(R.id.save_btn);
        mLikeBtn = findViewById(R.id.like_btn);
        mWallpaperBtn = findViewById(R.id.wallpaper_btn);
        mShareBtn = findViewById(R.id.share_btn);

        mLikesCountImage = findViewById(R.id.likes_count_image);
        mLikesCountTv = findViewById(R.id.image_likes_count);


        imgBack.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mLikeBtn.setOnClickListener(this);
        mWallpaperBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);

        AdmobUtils admobUtils = new AdmobUtils(this);
        FrameLayout adContainerView = (FrameLayout) findViewById(R.id.ad_container);
        admobUtils.loadBannerAds(adContainerView);


        // An explicit date from the launching Intent takes priority over the time-of-day rule
        // below.
        if (getIntent().hasExtra("date")) {
            String date = getIntent().getExtras().getString("date");
            getBlessingPictureOnStart(date);
        }
        else
        {
            // Example: at 03:40 HOUR_OF_DAY is 3, so yesterday's date is requested; at 14:10 it is
            // 14, so today's date is requested.
            Calendar calendar = Calendar.getInstance();
            int hourDay = calendar.get(Calendar.HOUR_OF_DAY);
            String date = Helper.getCurrentDate();
            // Before 5 AM the previous day's picture is still shown
            if(hourDay >= 0 && hourDay < 5)
            {
                date = Helper.getPreviousDayDate();
                getBlessingPictureOnStart(date);
            }
            else if(hourDay >= 5 && hourDay <= 23)
            {
                getBlessingPictureOnStart(date);
            }
        }
    }

    /**
     * Any visible dialog is dismissed before the field is overwritten; otherwise the old one would
     * stay on screen with no reference left to dismiss it.
     */
    private void prepareAndShowProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        // Not cancelable and not dismissable by outside touches, so the user cannot start another
        // action until a result message closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void saveImageOnDevice() {
        if (mBlessingPicture == null) {
            return;
        }
        prepareAndShowProgressDialog();
        // The short name and URL let the helper name the saved file. The result arrives as code
        // 12, carrying the file path, or as code 13.
        DownloadImageHelper downloadImageHelper = new DownloadImageHelper(mBlessingPicture.getShortName(), mBlessingPicture.getUrl(), mRespHanlder);
        new Thread(downloadImageHelper).start();
    }

    private void showSignUpOrLoginDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        final Button regUserBtn;
        final Button loginUserBtn;
        // The background colour is set on the dialog window because the layout alone cannot
        // replace the default window background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));

        regUserBtn = dialog.findViewById(R.id.reg_user_btn);
        loginUserBtn = dialog.findViewById(R.id.login_user_btn);

        regUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // 1 selects the registration layout and 2 the login layout in SignupActivity,
                // passed through the "what_layout_extra" key.
                startSignupActivity(1);
            }
        });
        loginUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        dialog.show();
    }

    private void startSignupActivity(int whatLayout) {
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("what_layout_extra", whatLayout);
        startActivity(intent);
    }

    /**
     * Always requests the "morning" picture for the given date. A result of 4 delivers the
     * picture, and 5 only closes the dialog.
     */
    private void getBlessingPictureOnStart(String date) {
        prepareAndShowProgressDialog();
        GetBlessingPictureHelper getBlessingPictureHelper = new GetBlessingPictureHelper(date, "morning", mRespHanlder);
        new Thread(getBlessingPictureHelper).start();
    }

    /**
     * Used after a like or unlike, so it must handle both directions. For example, an unlike that
     * takes the count from 1 to 0 hides the heart image and clears the text, and a like from 0 to
     * 1 shows both with "1".
     */
    private void updateLikesCount() {
        if (mBlessingPicture == null) {
            return;
        }
        if (mBlessingPicture.getLikesCount() == 0) {
            mLikesCountImage.setVisibility(View.GONE);
            mLikesCountTv.setText("");
        } else {
            mLikesCountImage.setVisibility(View.VISIBLE);
            mLikesCountTv.setVisibility(View.VISIBLE);
            mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
        }
    }

    private void unlikePicture() {
        if (mBlessingPicture == null) {
            return;
        }
        // The request is tied to the signed-in user from DatabaseHelper. Code 28 reports success
        // and 29 reports failure.
        UnlikePictureHelper unlikePictureHelper = new UnlikePictureHelper(mBlessingPicture, DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
        new Thread(unlikePictureHelper).start();
    }

    private void likePicture() {
        if (mBlessingPicture == null) {
            return;
        }
        // Code 8 reports a successful like and code 9 a failure. No dialog is opened here, because
        // checkUserLikedPicture has already shown one.
        LikePictureHelper likePictureHelper = new LikePictureHelper(mBlessingPicture, DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
        new Thread(likePictureHelper).start();
    }

    private void setBlessingPicture() {
        if (mBlessingPicture == null) {
            return;
        }
        // resetViewBeforeLoading clears any earlier picture while the new one loads. RGB_565 uses
        // 2 bytes per pixel instead of 4, so a 1080x1920 image takes about 4 MB rather than 8 MB.
        // considerExifParams applies the file's rotation tag.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        ImageLoader.getInstance().displayImage(mBlessingPicture.getUrl(),
                mBlessingImage,
                displayImageOptions,
                new SimpleImageLoadingListener() {
                    // The listener only toggles the spinner over the image. Load failure shows no
                    // message, leaving the view empty after the reset.
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        mBlessingLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        mBlessingLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {
                        mBlessingLoading.setVisibility(View.GONE);
                    }
                });
        // Called right after the load starts, not when it completes, so the count can appear
        // before the image finishes loading.
        showLikesCount();
    }

    /**
     * Only ever shows the count and never hides it. This is enough for the first display, where
     * the views start in their layout state, but not for later changes, which go through
     * updateLikesCount. Callers must ensure mBlessingPicture is not null.
     */
    private void showLikesCount() {
        if (mBlessingPicture.getLikesCount() != 0) {
            mLikesCountImage.setVisibility(View.VISIBLE);
            mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
        }
    }

    private void checkUserLikedPicture() {
        if (mBlessingPicture == null) {
            return;
        }
        // The dialog stays up through the whole like flow: a message with code 31 or 30 then
        // starts likePicture or unlikePicture, and only codes 8, 9, 28 or 29 dismiss it.
        prepareAndShowProgressDialog();
        GetLikeHelper getLikeHelper = new GetLikeHelper(mBlessingPicture, DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
        new Thread(getLikeHelper).start();
    }

    private void setImageAsWallpaper() {
        if (mBlessingPicture == null) {
            return;
        }
        prepareAndShowProgressDialog();
        // Code 15 reports that the wallpaper was set and 14 that it failed.
        SetImageAsWallpaperHelper helper = new SetImageAsWallpaperHelper(mBlessingPicture.getShortName(), mBlessingPicture.getUrl(), mRespHanlder);
        new Thread(helper).start();
    }

    /**
     * Asks for confirmation first, so a wallpaper change only happens after an explicit yes.
     */
    private void showSetWallpaperDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.set_wallpaper_dialog);
        final Button yesBtn;
        final Button noBtn;

        yesBtn = dialog.findViewById(R.id.set_wallpaper_yes_btn);
        noBtn = dialog.findViewById(R.id.set_wallpaper_no_btn);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                setImageAsWallpaper();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void shareImage() {
        if (mBlessingPicture == null) {
            return;
        }
        // The Activity is passed as context, unlike the other helpers. This helper posts to the
        // same handler, but none of its result codes have a case in RespHandler, so no dialog is
        // opened for it.
        ShareImageHelper shareImageHelper = new ShareImageHelper(this, mBlessingPicture.getShortName(),
                mBlessingPicture.getUrl(), mRespHanlder);
        new Thread(shareImageHelper).start();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.save_btn: {


                // Returning here ends onClick just as break would. The offline check comes before
                // any permission request, so the user is never prompted for a request that cannot
                // run.
                if (!Device.isOnline()) {
                    Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Storage permission is only requested below Android 13
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    saveImageOnDevice();
                    break;
                }

                // Only the first entry of the permission array is checked, while the fragment
                // requests the whole array. If that first one is granted, the action proceeds at
                // once.
                hasPermission = ContextCompat.checkSelfPermission(VerseViewActivity.this, Utils.READ_WRITE_PERMISSION_BELOW_13[0]) ==
                        PackageManager.PERMISSION_GRANTED;

                if (!hasPermission) {
                    // On grant, the listener repeats the same action the direct path would have
                    // taken, so both paths end in saveImageOnDevice.
                    permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            saveImageOnDevice();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(VerseViewActivity.this, getResources().getString(R.string.permission_deny_msg),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    // The fragment is shown with a fixed tag; break is needed so saveImageOnDevice
                    // does not also run before the user answers.
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                    break;
                }

                saveImageOnDevice();
                break;
            }

            case R.id.like_btn: {

                //If user is present
                if (DatabaseHelper.getInstance().hasCurrentUser()) {
                    checkUserLikedPicture();
                } else {
                    showSignUpOrLoginDialog();
                }
                break;
            }
            case R.id.wallpaper_btn: {

                if (!Device.isOnline()) {
                    Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                // On Android 13 and above the confirmation dialog appears without any storage
                // permission step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showSetWallpaperDialog();
                    break;
                }

                hasPermission = ContextCompat.checkSelfPermission(VerseViewActivity.this,
                        Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED;

                if (!hasPermission) {
                    // When permission is granted, the confirmation dialog is still shown, so
                    // granting permission never sets the wallpaper by itself.
                    permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            showSetWallpaperDialog();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(VerseViewActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                    break;
                }

                showSetWallpaperDialog();
                break;
            }
            case R.id.share_btn: {

                if (!Device.isOnline()) {
                    Toast.makeText(this, getString(R.string.text_no_connection), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same gating as save and wallpaper: online first, then permission only below
                // Android 13.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    shareImage();
                    break;
                }

                hasPermission = ContextCompat.checkSelfPermission(VerseViewActivity.this,
                        Utils.READ_WRITE_PERMISSION_BELOW_13[0]) == PackageManager.PERMISSION_GRANTED;

                if (!hasPermission) {
                    permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            shareImage();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(VerseViewActivity.this, getResources().getString(R.string.permission_deny_msg),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                    break;
                }

                shareImage();
                break;
            }

            case R.id.imgBack: {

                // Closes this screen the same way the system back action does.
                onBackPressed();
                break;
            }
        }
    }

    /**
     * Accepts only code 4 and stores the picture without displaying it, dismissing the dialog or
     * saving it to a file.
     */
    public class BlessingFragmentRespHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4: {
                    mBlessingPicture = (BlessingPicture) msg.obj;
                }
            }
        }
    }

    // Receives result codes posted by the web helper threads
    public class RespHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Results can arrive after the Activity is gone, because the threads are not
            // cancelled. Stopping here avoids touching destroyed views and windows.
            if (isDestroyed()) return;
            switch (msg.what) {

                case 12: {
                    // Dismissal is skipped while finishing, since the dialog's window is going
                    // away with the Activity.
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    String filePath = (String) msg.obj;
                    // msg.obj is the saved file's path, which is appended directly to the success
                    // text.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_image_saved_success) + filePath, Toast.LENGTH_LONG).show();
                    break;
                }

                case 13: {
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_image_saved_error), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 4: {
                    try {
                        if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                        BlessingPicture blessingPicture = (BlessingPicture) msg.obj;
                        // A null payload changes nothing on screen, but the dialog has already
                        // been closed above.
                        if (blessingPicture != null) {
                            mBlessingPicture = blessingPicture;
                            setBlessingPicture();

                            // Runs after display is started, so if this call throws, the catch
                            // below ends handling without undoing what was shown.
                            Helper.serializePictureToFile(mBlessingPicture);
                        }
                    } catch (Exception exception) {

                    }
                    break;
                }

                case 5: {
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    break;
                }

                case 8: {
                    // Updates the local count without re-fetching, then refreshes the views. The
                    // broadcast tells other components that like counts have changed.
                    mBlessingPicture.addLike();
                    updateLikesCount();
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    Intent intent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
                    sendBroadcast(intent);
                    break;
                }

                case 9: {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_like_error), Toast.LENGTH_SHORT).show();
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    break;
                }

                // No dialog is shown here; the one opened by checkUserLikedPicture stays up until
                // the like result arrives.
                case 31: {
                    likePicture();
                    break;
                }

                case 30: {
                    unlikePicture();
                    break;
                }

                case 28: {
                    // Mirrors code 8: the local count goes down, the views are refreshed, and the
                    // same action is broadcast.
                    mBlessingPicture.unlike();
                    updateLikesCount();
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    Intent intent = new Intent("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
                    sendBroadcast(intent);
                    break;
                }

                // An unlike failure only closes the dialog, with no toast, unlike a like failure
                // (code 9).
                case 29: {
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    break;
                }

                // Success and failure both close the dialog first, so the toast is not shown under
                // a blocking dialog.
                case 15: {
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_set_wallpaper_success), Toast.LENGTH_SHORT).show();
                    break;
                }

                case 14: {
                    if(mProgressDialog!=null && !isFinishing()) mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.text_set_wallpaper_error), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }
}
