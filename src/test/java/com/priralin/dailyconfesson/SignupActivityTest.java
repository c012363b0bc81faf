/*
 * Robolectric tests of SignupActivity in the three layouts that the what_layout_extra value picks:
 * 1 for signing up, 2 for logging in and 3 for the profile. Each test first points DatabaseHelper
 * at the fresh application and then opens the activity. Most tests then type into the form fields
 * and click through submit. submit waits on the main looper for a toast and returns its text,
 * which is compared with a string resource or a server message. Usernames end in System.nanoTime,
 * so a name left on the running ApiServer by an earlier test or run is not met again.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.server.ApiServer;
import com.priralin.dailyconfesson.webhelpers.RegisterUserHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /**
     * Set by open; the form helpers and assertProfileOf read it, so open must run first in each
     * test that uses them.
     */
    private SignupActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, so the current-user checks read the store of this
        // test's application.
        TestHost.freshDatabase();
    }

    private void open(int layout) {
        Intent intent = new Intent().putExtra("what_layout_extra", layout);
        activity = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    /**
     * Pairs fields and values by index, so values needs at least as many entries as fields;
     * passing an empty string is how the tests leave a field blank.
     */
    private String submit(int button, int[] fields, String... values) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        // Cleared first so the wait below ends only on a toast from this click; otherwise the
        // toast of an earlier submit would end the wait at once and be returned.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        // The timeout result is ignored: if no toast comes within the wait, null is returned and
        // the caller's assertEquals fails.
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String signUp(String... values) throws Exception {
        // Values go in as username, password, repeated password.
        return submit(R.id.signup_ok_btn, new int[]{R.id.signup_username_et, R.id.signup_password_et, R.id.signup_re_password_et}, values);
    }

    private String logIn(String... values) throws Exception {
        return submit(R.id.login_ok_btn, new int[]{R.id.login_username_et, R.id.login_password_et}, values);
    }

    private void assertProfileOf(String name) throws Exception {
        // Waits until the most recently shown dialog has closed, so the stored user and the
        // profile views are read only after that dialog's work ends.
        assertTrue(TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(name, DatabaseHelper.getInstance().getCurrentUser().getUsername());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_user_layout).getVisibility());
        assertEquals(name, ((TextView) activity.findViewById(R.id.profile_username)).getText().toString());
    }

    @Test
    public void permissionRequestOutlivesTheScreenBeingRecreated() {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        new PermissionFragment(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onPermissionGrant() {
            }

            @Override
            public void onPermissionDeny() {
            }
        }).show(controller.get().getSupportFragmentManager(), "frag_Permission");
        // Runs the fragment transaction that show committed, so the fragment is attached before
        // the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation and another idle, the manager must hold no fragment under the tag; the
        // listener does nothing, so no grant or deny result plays a part.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("frag_Permission"));
    }

    @Test
    public void signUpWithoutAvatarStoresUserAndShowsProfileWithDefaultAvatarFromApi() throws Exception {
        // Called only to make sure ApiServer is running; the returned server is not used.
        TestHost.api();
        String name = "signup" + System.nanoTime();
        open(1);
        assertEquals(activity.getString(R.string.text_user_registered), signUp(name, "pw", "pw"));
        assertProfileOf(name);
        // Mode 0 is MODE_PRIVATE; the key must be present even though no avatar was picked.
        assertTrue(activity.getSharedPreferences("daily_verses_preferences", 0).contains("key_user_avatar_url"));
    }

    @Test
    public void signUpRefusesEmptyFieldsMismatchedPasswordsAndTakenName() throws Exception {
        String name = "taken" + System.nanoTime();
        TestHost.api().addUser(name, "pw", "");
        open(1);
        // Only the third field is empty, and the fill-all-inputs message wins over the password
        // mismatch that "pw" against "" would also be.
        assertEquals(activity.getString(R.string.text_fill_all_inputs), signUp(name, "pw", ""));
        assertEquals(activity.getString(R.string.text_passwords_not_match), signUp(name, "pw", "pw2"));
        // The taken name is refused with a server message shown word for word, quotes included.
        assertEquals("Username \"" + name + "\" has already been taken.", signUp(name, "pw", "pw"));
        // None of the three refused attempts may leave a stored user.
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordThenStoresUserAndShowsProfile() throws Exception {
        String name = "login" + System.nanoTime();
        TestHost.api().addUser(name, "secret", "");
        open(2);
        assertEquals(activity.getString(R.string.text_fill_all_inputs), logIn(name, ""));
        // A wrong password must also leave nothing stored, which is checked before the right one
        // is tried.
        assertEquals(activity.getString(R.string.text_login_error), logIn(name, "wrong"));
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        assertEquals(activity.getString(R.string.text_login_success), logIn(name, "secret"));
        assertProfileOf(name);
    }

    @Test
    public void profileShowsUsernameAndAvatarDownloadedFromApiAndLogOutDeletesUser() throws Exception {
        TestHost.api();
        String name = "profile" + System.nanoTime();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        Files.write(png.toPath(), ApiServer.BLANK_PNG);
        // run is called on the test thread itself, so the registration with the avatar file
        // finishes before the profile layout is opened.
        new RegisterUserHelper(name, "pw", "", Uri.fromFile(png), new ProgressDialog(RuntimeEnvironment.getApplication()),
                new Handler(Looper.getMainLooper())).run();
        open(3);
        assertProfileOf(name);
        ImageView avatar = activity.findViewById(R.id.profile_avatar_view);
        // The avatar appears after the profile is shown, so the wait repeats until the view's
        // bitmap is 8 pixels wide.
        assertTrue(TestHost.idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 8));

        // No looper idle follows the click, so logout must delete the user, remove the avatar URL
        // key and finish the activity within the click itself.
        activity.findViewById(R.id.profile_logout_btn).performClick();
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        assertFalse(activity.getSharedPreferences("daily_verses_preferences", 0).contains("key_user_avatar_url"));
        assertTrue(activity.isFinishing());
    }
}
