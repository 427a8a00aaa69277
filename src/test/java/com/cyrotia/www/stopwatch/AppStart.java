/*
 * Launches SplashActivity as the launcher would, waits in real time until it asks for another
 * activity, then builds StopTimerActivity from that same intent. Both screens go through show,
 * which prints the class name, walks the visible view tree with print and saves the drawn window
 * as a PNG. print recurses from the decor view down. It names views that carry the app's own
 * resource ids, and it prints the text of any visible TextView.
 */
package com.cyrotia.www.stopwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, the Android host (mvn -q test -Dtest=AppStart; the plain
 * test run skips it): launches SplashActivity as the launcher would, lets its second pass, starts
 * the activity that it asked for, and prints and saves (target/*.png) what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");
        Intent next;
        // Sleeps in real time rather than moving Robolectric's clock, so the splash's delayed step
        // gets the wall-clock time it waits for. There is no upper bound on the number of tries.
        do {
            Thread.sleep(100);
            // getNextStartedActivity takes the intent off the shadow's queue, so the loop stops at
            // the first start the splash asked for.
            next = shadowOf(splash).getNextStartedActivity();
        } while (next == null);
        // Only the intent's extras and data matter here, because the class to build is fixed to
        // StopTimerActivity whatever component the intent names.
        show(Robolectric.buildActivity(StopTimerActivity.class, next).setup().get(), "stopwatch");
    }

    private static void show(Activity activity, String name) throws IOException {
        // Shows "(finishing)" once the activity has called finish, which the splash is expected to
        // have done by its second pass.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root);
        // After setup the decor view has been laid out at the configured size: 360dp by 640dp at
        // xhdpi (2 px per dp) gives a 720 by 1280 bitmap. createBitmap would throw if either side
        // were 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; under Maven that is the project root, so
        // target/ exists from the build.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved target/" + name + ".png");
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // getId() > 0 leaves out NO_ID (-1) and negative ids. The top byte of a resource id is its
        // package, and 0x7f is the app's own; for example 0x7f0a0042 >>> 24 is 0x7f. Framework ids
        // such as android:id/content fall to the else branch and print text only.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
            System.out.println("   " + view.getResources().getResourceEntryName(view.getId()) + text);
        } else if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
