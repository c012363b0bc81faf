/*
 * Walks at most two screens from the launcher intent. For each screen it drives the looper until
 * another activity is started, saves a PNG of that screen under target/screens, and then builds
 * the next activity from the started intent. Native graphics and the fixed 360x640dp xhdpi size
 * make the saved images real drawings at that screen size.
 */
package com.priralin.dailyconfesson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.priralin.dailyconfesson.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the Android launcher does, with Robolectric as the host:
 * SplashScreen from the launcher intent, then each activity it opens, against the
 * web API's stand-in (stubs/server) started with its sample data.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Same port and data as TestHost.api; the returned server is not kept.
        ApiServer.start(8089, ApiServer.copyData(new File("stubs/server/data"), new File("target/api-data")));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.priralin.dailyconfesson", SplashScreen.class.getName());
        Activity activity = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        // Two steps cover the splash and the screen it opens; the loop ends early when no activity
        // is started.
        for (int step = 0; activity != null && step < 2; step++) {
            System.out.println("Opened: " + activity.getClass().getSimpleName());
            Intent next = runUntilNextActivity(activity);
            // Taken after the wait, so the picture shows the screen once its own looper work has
            // run.
            screenshot(activity, step + "-" + activity.getClass().getSimpleName());
            // Class.forName loads the target class; asSubclass throws ClassCastException if it is
            // not an Activity.
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Drives the main looper, waiting for the app's own threads, until an activity is started. */
    private static Intent runUntilNextActivity(Activity activity) throws InterruptedException {
        // 50 passes with 100 ms sleeps give up after about 5 seconds and return null.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component, such as an implicit one, is still removed by
            // getNextStartedActivity, so the next pass looks at the one after it.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are raised to at least 1 because createBitmap throws on a zero size,
        // for example when the view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
