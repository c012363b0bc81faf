/*
 * Checks that ImagePagerActivity shows each page's comments from the API and a like count for the
 * current page that follows swipes. The intent is built as the archive grid builds it, but with
 * the second picture's likes missing, so a count of 2 on that page cannot have come from the
 * parcel.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.server.ApiServer;
import com.priralin.dailyconfesson.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

    /**
     * Builds a picture shaped like those the archive grid passes: file name and URL derived from
     * the id, no comments, and the given likes.
     */
    private static BlessingPicture picture(String id, String date, Like... likes) {
        return new BlessingPicture(id, id + ".png", Constants.PICS_URL + id + ".png", date, "morning",
                new ArrayList<Comment>(), new ArrayList<>(Arrays.asList(likes)));
    }

    /** The comment texts a pager page lists. */
    private static String comments(ViewPager pager, int child) {
        // Each page inflates its own comments layout, so the lookup is made inside the child view
        // at the given index.
        LinearLayout list = pager.getChildAt(child).findViewById(R.id.pager_comments_layout);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A semicolon after each text lets the caller compare the whole list, including its
            // length, as one string.
            texts.append(((TextView) list.getChildAt(i).findViewById(R.id.comment_tv)).getText()).append(';');
        }
        return texts.toString();
    }

    @Test
    public void pagesShowTheirLikesAndCommentsAndSwipingUpdatesTheLikes() throws Exception {
        ApiServer api = TestHost.api();
        String first = api.addPicture("2001-04-01", "morning");
        String second = api.addPicture("2001-04-02", "morning");
        int anna = api.addUser("anna" + first, "pw", ""), ben = api.addUser("ben" + first, "pw", "");
        api.addLike(anna, first);
        api.addLike(anna, second);
        api.addLike(ben, second);
        api.addComment(anna, first, "Amen");
        api.addComment(ben, second, "Hallelujah \u271d");

        // as ArchiveGridActivity starts it; the second picture was liked after the grid loaded
        ArrayList<BlessingPicture> pics = new ArrayList<>(Arrays.asList(
                picture(first, "2001-04-01", new Like("1")), picture(second, "2001-04-02")));
        Intent intent = new Intent().putExtra("image_position_extra", 0).putParcelableArrayListExtra("pics_array_extra", pics);
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.images_pager);
        TextView likes = activity.findViewById(R.id.image_likes_count);
        assertEquals("1", likes.getText().toString());
        // Comments load after the pages are built, so the test waits until both pages list theirs.
        assertTrue(TestHost.idleUntil(() -> comments(pager, 0).equals("Amen;") && comments(pager, 1).equals("Hallelujah \u271d;")));

        pager.setCurrentItem(1);
        // The second picture arrived with no likes but holds two on the server, so showing 2 means
        // the count did not come from the intent's list.
        assertEquals("2", likes.getText().toString());
        pager.setCurrentItem(0);
        // Swiping back restores the first page's count.
        assertEquals("1", likes.getText().toString());
    }
}
