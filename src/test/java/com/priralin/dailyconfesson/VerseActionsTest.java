/*
 * Checks saving, setting as wallpaper and sharing of a picture from VerseViewActivity and from
 * ImagePagerActivity, both driven by one shared sequence. Before each test a morning picture dated
 * today is added to ApiServer, and its id gives the file name the tests expect. A third test puts
 * another app's activity at the top of the running task and checks that a save still closes the
 * pager's wait dialog.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Constants;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {

    /**
     * ISO form yyyy-MM-dd, used both for the server picture and for the date extra.
     */
    private final String today = LocalDate.now().toString();
    private String id;
    private String file;

    @Before
    public void setUp() throws Exception {
        id = TestHost.api().addPicture(today, "morning");
        // For an id 7 this gives pic_7.png, the name expected in the saved path and in the picture
        // URL.
        file = "pic_" + id + ".png";
    }

    @Test
    public void verseViewSavesSetsAsWallpaperAndSharesThePicture() throws Exception {
        Intent verse = new Intent(RuntimeEnvironment.getApplication(), VerseViewActivity.class).putExtra("date", today);
        VerseViewActivity activity = Robolectric.buildActivity(VerseViewActivity.class, verse).setup().get();
        // The picture loads behind a wait dialog, so the buttons are used only once it closes.
        assertTrue(TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        saveSetAsWallpaperAndShare(activity);
    }

    @Test
    public void imagePagerSavesSetsAsWallpaperAndSharesThePicture() throws Exception {
        saveSetAsWallpaperAndShare(imagePager(new ComponentName(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)));
    }

    @Test
    public void imagePagerClosesItsWaitDialogWhenASaveEndsWhileAnotherAppIsInFront() throws Exception {
        ImagePagerActivity activity = imagePager(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        activity.findViewById(R.id.save_btn).performClick();
        // The wait dialog is up right after the click, before the looper has run any work.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        // Once the save's toast appears, the dialog must already be closed even though the app is
        // not in front.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the pager at today's picture while the given activity is at the top of the running task. */
    private ImagePagerActivity imagePager(ComponentName top) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ArrayList<BlessingPicture> pics = new ArrayList<>();
        // The picture URL is Constants.PICS_URL plus the file name; the two lists are left empty.
        pics.add(new BlessingPicture(id, file, Constants.PICS_URL + file, today, "morning", new ArrayList<>(), new ArrayList<>()));
        Intent pager = new Intent(app, ImagePagerActivity.class).putExtra("image_position_extra", 0)
                .putParcelableArrayListExtra("pics_array_extra", pics);
        return Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
    }

    private void saveSetAsWallpaperAndShare(Activity activity) throws Exception {
        activity.findViewById(R.id.save_btn).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        String saved = ShadowToast.getTextOfLatestToast();
        // The toast text is the prefix followed by the saved path, which must contain the
        // Pictures/DailyConfession folder and the file name.
        assertTrue(saved, saved.startsWith("Image saved: ") && saved.contains("/Pictures/DailyConfession/" + file));
        // Cutting the prefix leaves the path; the file there must not be empty.
        assertTrue(new File(saved.substring("Image saved: ".length())).length() > 0);

        activity.findViewById(R.id.wallpaper_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_yes_btn).performClick();
        // The save toast is still the latest one, so the wait matches the exact wallpaper text
        // rather than any toast.
        assertTrue(TestHost.idleUntil(() -> "The image is now your wallpaper.".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        activity.findViewById(R.id.share_btn).performClick();
        // peek leaves the intent in place so getNextStartedActivity can take it next.
        assertTrue(TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image comes through a MediaStore content URI, and reading one byte proves its
        // content opens.
        assertEquals(MediaStore.AUTHORITY, image.getAuthority());
        try (InputStream shared = activity.getContentResolver().openInputStream(image)) {
            assertTrue(shared.read() != -1);
        }
    }
}
