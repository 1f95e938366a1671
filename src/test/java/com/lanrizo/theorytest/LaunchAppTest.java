/*
 * Launches the app from its manifest launch intent, follows onboarding into the main screen, and
 * draws each screen's decor view into a PNG. Native graphics mode and a fixed 360x640 dp xhdpi
 * screen give the decor real pixels and a set size, 720x1280 pixels at xhdpi's 2x density.
 */
package com.lanrizo.theorytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host as a user does (the launcher activity the manifest names) and saves what shows:
 * target/screenshots/first-run.png (a fresh install) and target/screenshots/next-run.png (a later start).
 * Run alone with: mvn -B test -Dtest=LaunchAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchAppTest {

    /**
     * Builds OnboardingActivity from the given intent and idles, so work posted during startup is
     * done before a screenshot is taken.
     */
    private static Activity launch(Intent intent) {
        Activity activity = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Takes the intent the given activity started, requires that it targets MainActivity, and
     * brings that activity up. The assertion message names the activity when it started nothing.
     */
    private static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started after " + from.getClass().getSimpleName(), next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is 0, so the decor must already be laid out
        // at this point.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name);
        // mkdirs creates the screenshots folder, relative to the working directory, when it is
        // missing.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    @Test
    public void launcherShowsOnboardingFirstAndTheMainScreenAfterwards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no launcher activity", launcher);
        assertEquals(OnboardingActivity.class.getName(), launcher.getComponent().getClassName());

        OnboardingActivity firstRun = (OnboardingActivity) launch(launcher);
        screenshot(firstRun, "first-run.png");
        // Finishing onboarding is what starts MainActivity, which follow then checks.
        firstRun.onOnboardingFinished(false);
        Activity main = follow(firstRun);
        main.finish();

        // The second launch goes through OnboardingActivity again but gets no onOnboardingFinished
        // call. It must still forward to MainActivity, so the first run has to leave state behind
        // that makes onboarding skip ahead.
        Activity laterRun = follow(launch(launcher));
        screenshot(laterRun, "next-run.png");
    }
}
