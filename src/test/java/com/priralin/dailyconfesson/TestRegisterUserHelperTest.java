/*
 * Runs TestRegisterUserHelper on a thread of its own and records the Messages it sends to a
 * main-looper Handler. A first registration must answer what 1, store the user locally and leave
 * an account the server accepts at login. A second registration with the same name must answer
 * what 21, with a text saying the name is taken.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priralin.dailyconfesson.server.ApiServer;
import com.priralin.dailyconfesson.webhelpers.TestRegisterUserHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestRegisterUserHelperTest {

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the message once handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.freshDatabase();
    }

    private Message register(String name, ProgressDialog dialog) throws Exception {
        messages.clear();
        // A null Uri registers without an avatar.
        new Thread(new TestRegisterUserHelper(name, "secret", name + "@mail.com", null, dialog, handler)).start();
        assertTrue(TestHost.idleUntil(() -> !messages.isEmpty()));
        // Only the first message is checked; any later ones stay in the list until the next call
        // clears it.
        return messages.get(0);
    }

    @Test
    public void registersTheUserOnTheServerAndStoresIt() throws Exception {
        ApiServer api = TestHost.api();
        String name = "reg" + System.nanoTime();
        ProgressDialog dialog = new ProgressDialog(RuntimeEnvironment.getApplication());

        assertEquals(1, register(name, dialog).what);
        assertEquals(name, DatabaseHelper.getInstance().getCurrentUser().getUsername());
        // The server's own login must answer result 1 for the name and password just registered.
        assertTrue(api.post("/api/authorization", "username", name, "password", "secret").contains("\"result\":1"));
        String id = String.valueOf(DatabaseHelper.getInstance().getCurrentUser().getId());
        assertTrue(api.post("/api/avatar", "user_id", id).contains("\"result\":1"));

        Message again = register(name, dialog);
        assertEquals(21, again.what);
        assertTrue(String.valueOf(again.obj).contains("already been taken"));
    }
}
