/*
 * Runs the two comment web helpers directly, each on a new thread as the app does, and checks the
 * message they post to a main-looper Handler. A comment added for a picture is read back with its
 * text and author, while a blank comment, an unknown user id and an unknown picture yield other
 * message codes.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.server.ApiServer;
import com.priralin.dailyconfesson.webhelpers.AddCommentHelper;
import com.priralin.dailyconfesson.webhelpers.GetCommentsForPicHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommentHelpersTest {

    /**
     * Filled only by handleMessage, which runs on the main looper's thread.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept rather
            // than the original.
            messages.add(Message.obtain(msg));
        }
    };

    /** Runs a helper as the app does, on its own thread, and returns the message its Handler got. */
    private Message run(Runnable helper) throws Exception {
        // Cleared first so a message left from an earlier call cannot be returned.
        messages.clear();
        new Thread(helper).start();
        assertTrue(TestHost.idleUntil(() -> !messages.isEmpty()));
        return messages.get(0);
    }

    @Test
    public void addedCommentIsReadBackForItsPicture() throws Exception {
        ApiServer api = TestHost.api();
        String pic = api.addPicture("2001-03-01", "morning");
        // The picture id suffix gives each picture its own commenter name.
        String name = "commenter" + pic;
        int user = api.addUser(name, "pw", "");

        // Accented text checks that the content survives the round trip unchanged.
        assertEquals(7, run(new AddCommentHelper(String.valueOf(user), pic, "Am\u00e9n", handler)).what);

        Message read = run(new GetCommentsForPicHelper(pic, handler));
        assertEquals(7, read.what);
        @SuppressWarnings("unchecked")
        List<Comment> comments = (List<Comment>) read.obj;
        assertEquals(1, comments.size());
        assertEquals("Am\u00e9n", comments.get(0).getContent());
        assertEquals(name, comments.get(0).getCommentUser().getUsername());
    }

    @Test
    public void refusedCommentAndUnknownPictureReportTheirErrors() throws Exception {
        ApiServer api = TestHost.api();
        String pic = api.addPicture("2001-03-02", "morning");
        int user = api.addUser("blank" + pic, "pw", "");

        // A whitespace-only comment and a user id of -1 both give 6; an unknown picture id gives
        // 10 on read.
        assertEquals(6, run(new AddCommentHelper(String.valueOf(user), pic, " ", handler)).what);
        assertEquals(6, run(new AddCommentHelper("-1", pic, "Amen", handler)).what);
        assertEquals(10, run(new GetCommentsForPicHelper("no-such-picture", handler)).what);
    }
}
