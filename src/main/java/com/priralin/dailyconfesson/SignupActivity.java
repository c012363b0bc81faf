/*
 * Runs the account screen in one of three modes, signup, login or profile, picked by an integer
 * intent extra. Button taps go through onClick, which on Android below 13 first checks storage
 * permission and, if it is missing, shows a PermissionFragment whose grant callback resumes the
 * same action. Login, registration and avatar fetching run on plain threads that share one
 * SignupResponseHandler, and its integer message codes drive the UI on the main thread. A picked
 * avatar is decoded, rotated by its EXIF tag and copied to local storage, and the resulting URI
 * waits in uriToUploadPic until signUp hands it to registration.
 */
package com.priralin.dailyconfesson;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.FileHelper;
import com.priralin.dailyconfesson.util.SaveMediaUtil;
import com.priralin.dailyconfesson.util.Utils;
import com.priralin.dailyconfesson.webhelpers.GetAvatarHelper;
import com.priralin.dailyconfesson.webhelpers.LoginUserHelper;
import com.priralin.dailyconfesson.webhelpers.RegisterUserHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the gallery pick; onActivityResult ignores results carrying any other code.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private LinearLayout mLoginContainer;
    private LinearLayout mSignupContainer;
    private LinearLayout mProfileContainer;
    private Button mLoginOkBtn;
    private Button mLoginCancelBtn;
    private EditText mLoginUsernameEt;
    private EditText mLoginPasswordEt;
    private Button mSignupOkBtn;
    private Button mSignupCancelBtn;
    private Button mSignupAvatarBtn;
    private Button mLogoutBtn;
    private ImageView mAvatarView;
    private ImageView mProfileAvatarView;
    private TextView mProfileUsernameTv;
    private EditText mSignupUsernameEt;
    private EditText mSignupPasswordEt;
    private EditText mSIgnupRePasswordEt;
    private ProgressDialog mProgressDialog;
    /**
     * Set only by onActivityResult, to the saved copy of the picked image or, failing that, to the
     * picked URI itself. It stays null if no avatar was picked, and signUp passes it on as it is.
     */
    Uri uriToUploadPic;
    private SignupResponseHandler mRespHandler;

    /**
     * Holds the most recently shown permission dialog so onRequestPermissionsResult can forward
     * results to it; each new request overwrites it.
     */
    PermissionFragment permissionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mLoginContainer = findViewById(R.id.login_user_layout);
        mSignupContainer = findViewById(R.id.reg_user_layout);
        mProfileContainer = findViewById(R.id.profile_user_layout);
        mLoginOkBtn = findViewById(R.id.login_ok_btn);
        mLoginCancelBtn = findViewById(R.id.login_cancel_btn);
        mSignupOkBtn = findViewById(R.id.signup_ok_btn);
        mSignupCancelBtn = findViewById(R.id.signup_cancel_btn);
        mSignupAvatarBtn = findViewById(R.id.signup_avatar_btn);
        mLogoutBtn = findViewById(R.id.profile_logout_btn);
        mLoginUsernameEt = findViewById(R.id.login_username_et);
        mLoginPasswordEt = findViewById(R.id.login_password_et);
        mSignupUsernameEt = findViewById(R.id.signup_username_et);
        mSignupPasswordEt = findViewById(R.id.signup_password_et);
        mSIgnupRePasswordEt = findViewById(R.id.signup_re_password_et);
        mAvatarView = (ImageView) findViewById(R.id.signup_avatar_view);
        mProfileAvatarView = (ImageView) findViewById(R.id.profile_avatar_view);
        mProfileUsernameTv = (TextView) findViewById(R.id.profile_username);

        mLoginOkBtn.setOnClickListener(this);
        mLoginCancelBtn.setOnClickListener(this);
        mSignupOkBtn.setOnClickListener(this);
        mSignupCancelBtn.setOnClickListener(this);
        mSignupAvatarBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);

        // Created on the main thread, so the no-argument Handler binds to the main looper and
        // handleMessage runs where views may be touched, even though the helpers post from worker
        // threads.
        mRespHandler = new SignupResponseHandler();

        // Asks up front only below Android 13. The grant callback is empty because no action is
        // waiting yet, and the buttons repeat the check before doing anything that needs storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission( this,
                Utils.READ_WRITE_PERMISSION_BELOW_13[0] ) != PackageManager.PERMISSION_GRANTED) {

            permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
				@Override
				public void onPermissionDeny() {
					Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onPermissionGrant() {
                }
			});
            permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
        }

        // Mode extra: 1 is signup and also the default when the extra is absent, 2 is login, 3 is
        // profile; any other value leaves every container at its layout visibility.
        int whatLayout = getIntent().getIntExtra("what_layout_extra", 1);
        switch (whatLayout) {
            case 1: // Open Signup
                mSignupContainer.setVisibility(View.VISIBLE);
                break;
            case 2: // Open Login
                mLoginContainer.setVisibility(View.VISIBLE);
                break;
            case 3: // Open Profile
                mProfileContainer.setVisibility(View.VISIBLE);

                CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
			    mProfileUsernameTv.setText(currentUser.getUsername());

                // A cached avatar path skips the network and is decoded straight from the stored
                // string; otherwise GetAvatarHelper fetches it, and message 34 later fills this
                // cache.
                SharedPreferences prefs = getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
                if (prefs.contains("key_user_avatar_url")) {
                    String avatarUrl = prefs.getString("key_user_avatar_url", "");
			        setUserAvatar(avatarUrl);
                } else {
                    prepareAndShowProgressDialog();
			        new Thread(new GetAvatarHelper(mRespHandler)).start();
                }
                break;
        }
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Keeps only the low 16 bits, so a code such as 0x10002 becomes 0x0002 before the
        // superclass and the permission fragment compare it with what was requested.
        requestCode &= 0xffff;

		super.onRequestPermissionsResult(requestCode, permissions, grantResult);
		if (permissionFragment != null) {
			permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResult);
		}
	}

    @Override
    public void onClick(View view) {
        // Computed for every Android version but read only in the below-13 branches.
        boolean permissionGranted = ContextCompat.checkSelfPermission( this, Utils.READ_WRITE_PERMISSION_BELOW_13[0] ) == PackageManager.PERMISSION_GRANTED;

        switch (view.getId()) {
            // The three storage-dependent buttons share one shape: on Android 13 and above the
            // action runs directly; below it, it runs at once if permission is granted, or else
            // after the user grants through a fresh PermissionFragment, while a deny only shows a
            // toast.
            case R.id.login_ok_btn:
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				    if (!permissionGranted) {
                        permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
                            @Override
                            public void onPermissionDeny() {
                                Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPermissionGrant() {
                                login();
                            }
                        });
                        permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                    } else {
				        login();
				    }
			    } else {
                    login();
                }
                break;
            case R.id.login_cancel_btn:
                finish();
                break;
            case R.id.signup_ok_btn:
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				    if (!permissionGranted) {
                        permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
                            @Override
                            public void onPermissionDeny() {
                                Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPermissionGrant() {
                                signUp();
                            }
                        });
                        permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				    } else {
				        signUp();
				    }
			    } else {
                    signUp();
                }
                break;
            case R.id.signup_cancel_btn:
                finish();
                break;
            case R.id.signup_avatar_btn:
			    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				    if (!permissionGranted) {
                        permissionFragment = new PermissionFragment(Utils.READ_WRITE_PERMISSION_BELOW_13, new PermissionListener() {
                            @Override
                            public void onPermissionDeny() {
                                Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onPermissionGrant() {
                                startImagePickerActivity();
                            }
                        });
                        permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				    } else {
				        startImagePickerActivity();
				    }
			    } else {
                    startImagePickerActivity();
                }
                break;
            // Removes the stored user before closing the screen; as the last case it needs no
            // break.
            case R.id.profile_logout_btn:
                DatabaseHelper.getInstance().deleteUser();
                finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled pick changes nothing, so an earlier avatar choice and its uriToUploadPic are
        // kept.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                Uri pickedImage = intent.getData();
                if (pickedImage != null) {

                    // Resolve the picked image's file path to read its orientation
                    FileHelper fh = new FileHelper(this);
                    // The orientation is read through a real file path because ExifInterface is
                    // built here from a path string, while the pixels themselves are read from the
                    // URI through the content resolver.
                    File imgFile = new File(fh.getRealPathFromUri(pickedImage));
                    int orientationChecker = getImageOrientation(imgFile.getAbsolutePath());
                    InputStream inputStream = getContentResolver().openInputStream(pickedImage);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Halves each dimension while decoding, e.g. a 4000x3000 photo becomes
                    // 2000x1500, and RGB_565 uses 2 bytes per pixel instead of 4, so memory drops
                    // from 48 MB to 6 MB, one eighth of a full ARGB_8888 decode.
                    options.inSampleSize = 2;
                    Bitmap rotatedBitmap = checkRotationFromCamera(BitmapFactory.decodeStream(inputStream, null, options), orientationChecker);
                    inputStream.close();
                    mAvatarView.setImageBitmap(rotatedBitmap);

                    String fileName = imgFile.getName();
                    // Above Android 10 the copy goes through SaveMediaUtil; on 10 and below it is
                    // written directly into a DailyConfession folder on external storage.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                        Uri imageUri = SaveMediaUtil.saveImage(this, rotatedBitmap, fileName);
                        if (imageUri != null) {
                            uriToUploadPic = imageUri;
                        }
                    } else {
                        //Create a new folder
                        File folder = new File(Environment.getExternalStorageDirectory() + "/DailyConfession");
                        if (!folder.exists()) {
                            folder.mkdir();
                        }

                        File file = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", fileName);

                        // An existing file with the same name is reused and not overwritten; a
                        // failed write deletes the partial file, so the exists() check below
                        // yields null.
                        if (!file.exists()) {
                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(file);
                                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 75, fileOutputStream);
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                file.delete();
                            }
                        }
                        uriToUploadPic = file.exists() ? Uri.fromFile(file) : null;
                    }

                    // Falls back to the gallery URI when no local copy produced one.
                    if (uriToUploadPic == null) {
                        uriToUploadPic = pickedImage;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rotates clockwise by the given degrees with bilinear filtering; for 90 or 270 the width and
     * height swap, e.g. 2000x1500 becomes 1500x2000.
     */
    private Bitmap checkRotationFromCamera(Bitmap image, int orientation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Normal, flipped or transposed values, a
     * missing tag and an unreadable file all give 0, which leaves the image unrotated.
     */
    public static int getImageOrientation(String imagePath) {
        int rotate = 0;
        try {

            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    private void startImagePickerActivity() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    private void login() {
        // Both fields are trimmed first, so input made only of spaces counts as empty and triggers
        // the toast.
        String username = mLoginUsernameEt.getText().toString().trim();
        String password = mLoginPasswordEt.getText().toString().trim();

        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, getString(R.string.text_fill_all_inputs), Toast.LENGTH_SHORT).show();
        } else {
            prepareAndShowProgressDialog();

            LoginUserHelper loginTask = new LoginUserHelper(username, password, mRespHandler);
            new Thread(loginTask).start();
        }
    }

    private void signUp() {
        String username = mSignupUsernameEt.getText().toString().trim();
        String password = mSignupPasswordEt.getText().toString().trim();
        // Passwords are compared after trimming, so "abc " and "abc" count as equal.
        String rePassword = mSIgnupRePasswordEt.getText().toString().trim();
        String email = username + "@mail.com";

        if (username.length() == 0 || password.length() == 0 || rePassword.length() == 0) {
            Toast.makeText(this, getString(R.string.text_fill_all_inputs), Toast.LENGTH_SHORT).show();
        } else {
            // check password
            if (!password.equals(rePassword)) {
                Toast.makeText(this, getString(R.string.text_passwords_not_match), Toast.LENGTH_SHORT).show();
            } else {
                // The dialog created here is handed to RegisterUserHelper as well as being kept in
                // mProgressDialog.
                prepareAndShowProgressDialog();

                // register the new user in the background
                RegisterUserHelper registration = new RegisterUserHelper(username, password, email, uriToUploadPic, mProgressDialog, mRespHandler);
                new Thread(registration).start();
            }
        }
    }

    private void prepareAndShowProgressDialog() {
        // Builds a new dialog on each call and replaces the field, so closeProgressDialog reaches
        // only the latest one. Back presses and outside taps can't cancel it, so only a handler
        // message closes it.
        mProgressDialog = new ProgressDialog(SignupActivity.this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Shared by registration and login success: it switches to the profile view, shows the current
     * user's name and starts a fresh avatar fetch that message 34 completes.
     */
    private void onRegistrationSuccess(int msgStringId) {
        Toast.makeText(this, getString(msgStringId), Toast.LENGTH_SHORT).show();

        mLoginContainer.setVisibility(View.GONE);
        mSignupContainer.setVisibility(View.GONE);
        mProfileContainer.setVisibility(View.VISIBLE);

        CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
        mProfileUsernameTv.setText(currentUser.getUsername());

        prepareAndShowProgressDialog();
        new Thread(new GetAvatarHelper(mRespHandler)).start();
    }

    private void onRegistrationError(int msgStringId) {
        Toast.makeText(this, getString(msgStringId), Toast.LENGTH_SHORT).show();
    }

    /**
     * The argument is treated as a local file path; if decoding fails, decodeFile returns null and
     * the view is cleared.
     */
    private void setUserAvatar(String avatarUrl) {
		Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarUrl);
        mProfileAvatarView.setImageBitmap(avatarBitmap);
    }

    private void closeProgressDialog() {
        // Null until the first dialog has been shown.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Turns worker message codes into UI steps; codes not listed here are ignored.
     */
    private class SignupResponseHandler extends Handler {

        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case -2: // registration failed
                    onRegistrationError(R.string.text_error_on_registration);
                    break;
                // Unlike case 22, this does not close the current dialog first;
                // onRegistrationSuccess then opens another one for the avatar fetch.
                case 1: // registration succeeded
                    onRegistrationSuccess(R.string.text_user_registered);
                    break;
                // Used only to close the current dialog.
                case 33:
                    closeProgressDialog();
                    break;
                case 34: // avatar received
                    String avatarUrl = (String) msg.obj;
                    // Caches the avatar path under the key onCreate checks, so later profile
                    // visits skip the fetch; commit writes it synchronously on the main thread.
                    SharedPreferences prefs = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("key_user_avatar_url", avatarUrl);
                    editor.commit();

                    setUserAvatar(avatarUrl);
                    closeProgressDialog();
                    break;
                case 21:
                    // obj carries ready-made message text rather than a resource id, and the
                    // progress dialog is left as it is.
                    String errMsg = (String) msg.obj;
                    Toast.makeText(SignupActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 22: // login succeeded
			        // Closed before onRegistrationSuccess replaces mProgressDialog, which would
			        // otherwise lose the only reference to the login dialog.
			        closeProgressDialog(); 
                    onRegistrationSuccess(R.string.text_login_success);
                    break;
                case 23: // login failed
                    closeProgressDialog();
                    onRegistrationError(R.string.text_login_error);
                    break;
            }
        }
    }
}
