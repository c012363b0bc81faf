/*
 * Tests of VerseViewActivity. MainActivity's today and yesterday buttons open it with the date as
 * an ISO string, and it shows the morning picture and like count of that date. Each test starts
 * signed out through a fresh DatabaseHelper. Liking while signed out must show a dialog with the
 * sign-up button. Once a user is stored locally, each click toggles the like and the count text.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.server.ApiServer;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VerseViewActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.freshDatabase();
    }

    /** Clicks a FragmentTodayBlessing button in MainActivity and returns the activity it starts. */
    private static Intent clickInMain(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        // Takes and removes the intent the click started, or null if none.
        return shadowOf(main).getNextStartedActivity();
    }

    private static VerseViewActivity openVerse(Intent intent) throws Exception {
        VerseViewActivity verse = Robolectric.buildActivity(VerseViewActivity.class, intent).setup().get();
        // Read straight after setup, so the dialog shown while the verse loads is the latest one.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(TestHost.idleUntil(() -> !wait.isShowing()));
        return verse;
    }

    private static String likes(VerseViewActivity verse) {
        // The tests expect an empty string, not 0, when there are no likes.
        return ((TextView) verse.findViewById(R.id.image_likes_count)).getText().toString();
    }

    @Test
    public void todayAndYesterdayButtonsOpenTheVerseOfTheirDate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent today = clickInMain(main, R.id.todayBtn);
        assertEquals(VerseViewActivity.class.getName(), today.getComponent().getClassName());
        assertEquals(LocalDate.now().toString(), today.getStringExtra("date"));
        // Yesterday is one day before today, in the same ISO form.
        assertEquals(LocalDate.now().minusDays(1).toString(), clickInMain(main, R.id.yesterdayBtn).getStringExtra("date"));
    }

    @Test
    public void verseShowsTheMorningPictureOfItsDateAndItsLikes() throws Exception {
        ApiServer api = TestHost.api();
        String pic = api.addPicture(LocalDate.now().toString(), "morning");
        // addUser returns the id that addLike takes; two users liking the picture give a count of
        // 2.
        api.addLike(api.addUser("verse-a" + pic, "pw", ""), pic);
        api.addLike(api.addUser("verse-b" + pic, "pw", ""), pic);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VerseViewActivity verse = openVerse(clickInMain(main, R.id.todayBtn));
        assertEquals("2", likes(verse));
        ImageView image = verse.findViewById(R.id.blessing_image);
        // The image arrives separately from the count, so it is awaited on its own.
        assertTrue(TestHost.idleUntil(() -> image.getDrawable() != null));
    }

    @Test
    public void dateWithoutPictureClosesTheWaitDialogAndShowsNothing() throws Exception {
        TestHost.api();
        // No picture is added for this date, so the activity must still close its wait dialog and
        // leave the image and count empty.
        VerseViewActivity verse = openVerse(new Intent().putExtra("date", "2001-01-01"));
        assertNull(((ImageView) verse.findViewById(R.id.blessing_image)).getDrawable());
        assertEquals("", likes(verse));
    }

    @Test
    public void signedOutLikeAsksToSignUpAndSignedInLikeTogglesTheCount() throws Exception {
        ApiServer api = TestHost.api();
        // A date of its own, so pictures added by other tests do not change the count.
        String pic = api.addPicture("2001-01-02", "morning");
        VerseViewActivity verse = openVerse(new Intent().putExtra("date", "2001-01-02"));

        verse.findViewById(R.id.like_btn).performClick();
        Dialog signUp = ShadowDialog.getLatestDialog();
        assertTrue(signUp.isShowing());
        assertTrue(signUp.findViewById(R.id.reg_user_btn) != null);
        // Dismissed so the final check does not see this dialog still showing.
        signUp.dismiss();

        String name = "liker" + pic;
        // Stores the user with its server id directly, signing in without the form.
        DatabaseHelper.getInstance().addNewUser(new CurrentUser(api.addUser(name, "pw", ""), name, ""));
        verse.findViewById(R.id.like_btn).performClick();
        assertTrue(TestHost.idleUntil(() -> likes(verse).equals("1")));
        verse.findViewById(R.id.like_btn).performClick();
        // A second click removes the like, and the count text goes back to empty.
        assertTrue(TestHost.idleUntil(() -> likes(verse).equals("")));
        // No dialog may be left open by the two like clicks.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
