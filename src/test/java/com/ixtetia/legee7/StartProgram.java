/*
 * Runs the app as a user starting it. It builds the launcher activity that the package manager
 * reports and gives each screen about ten seconds of looper time. It follows up to five screens,
 * each opened by the one before, and passes over intents that have no component. The last screen's
 * visible view tree is printed, and its decor view is drawn into a PNG. Native graphics mode makes
 * that drawing produce real pixels.
 */
package com.ixtetia.legee7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the launcher activity that the manifest names, inside the
 * manifest's application class, lets the start-up run, follows the screens it opens, then prints
 * the visible screen (each shown view's class, id and text) and saves target/screen.png. The maker's
 * web server is the stand-in webserver.DocumentServer.
 * Not part of the test run (surefire excludes it); run it with `mvn -q test -Dtest=StartProgram`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        // Started before any activity is built, so it is already up during start-up.
        webserver.DocumentServer.start();
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity; a null result would fail at getComponent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application " + app.getClass().getName() + ", launcher " + intent.getComponent().getClassName());
        Activity activity = start(intent);
        // Five hops at most; the loop ends early when a screen opens nothing.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent without a component names no class to build; it is printed and skipped.
            while (next != null && next.getComponent() == null) {
                System.out.println(activity.getClass().getSimpleName() + " asked the system for " + next);
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) break;
            System.out.println(activity.getClass().getSimpleName() + " opened " + next.getComponent().getClassName());
            activity = start(next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + activity.getClass().getName() + ":");
        print(root, "  ");
        // Bitmap.createBitmap throws if the width or height is zero, so the decor view must
        // already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Twenty rounds of 500 ms move the paused looper's clock on by 10 s, running the delayed
        // posts that fall due in that span.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        return activity;
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children print two spaces deeper than their parent.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * getResourceEntryName throws a RuntimeException for ids that have no resource entry; the raw
     * number is printed instead.
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toString(v.getId());
        }
    }
}
