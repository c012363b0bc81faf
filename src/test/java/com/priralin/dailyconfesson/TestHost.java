package com.priralin.dailyconfesson;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.priralin.dailyconfesson.server.ApiServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: the web API's stand-in, the main looper, the app's user store. */
public final class TestHost {

    private TestHost() {
    }

    /** The web API's stand-in on this machine (Constants.HOST_URL), started once with the sample data. */
    public static ApiServer api() throws Exception {
        return ApiServer.start(8089, ApiServer.copyData(new File("stubs/server/data"), new File("target/api-data")));
    }

    /** Drives the main looper, waiting for the app's own threads, until done holds (at most 10 s). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The sleep gives the app's threads time to post their results to the looper.
            Thread.sleep(50);
        }
        return false;
    }

    /** Robolectric makes a new application each test: points DatabaseHelper's single instance at it. */
    public static void freshDatabase() throws Exception {
        Constructor<DatabaseHelper> constructor = DatabaseHelper.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        // Reached by name, so renaming SingletonHolder or mHelper breaks every test that calls
        // this.
        Field instance = Class.forName(DatabaseHelper.class.getName() + "$SingletonHolder").getDeclaredField("mHelper");
        instance.setAccessible(true);
        // The field is static, so no target object is passed.
        instance.set(null, constructor.newInstance(RuntimeEnvironment.getApplication()));
    }
}
