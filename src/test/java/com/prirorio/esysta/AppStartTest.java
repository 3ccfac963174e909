package com.prirorio.esysta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prirorio.esysta.ui.StartScreenActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start (README: "Start"): the Application comes from the manifest, the launcher activity
 * from its MAIN/LAUNCHER filter, and the portal and time server stand-ins answer at the addresses the
 * app reads. Prints the visible texts of the screen a new user lands on and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalTestSupport.startPortal();
        PortalTestSupport.startTimeServer();
    }

    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopPortal() {
        PortalTestSupport.stopPortal();
        PortalTestSupport.stopTimeServer();
    }

    @Test
    public void newUserLandsOnTheStartScreen() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        PortalTestSupport.startProcess(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // As on a phone, an activity that finishes in onCreate goes no further in its lifecycle.
        Activity first = Robolectric.buildActivity(launcher, launch).create().get();
        assertTrue(first.isFinishing());

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), next.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();

        View screen = start.getWindow().getDecorView();
        List<String> texts = PortalTestSupport.visibleTexts(screen);
        System.out.println("Screen " + start.getClass().getSimpleName() + ":\n  " + String.join("\n  ", texts));
        assertTrue(texts.contains(app.getString(R.string.title_sign_in)));
        assertTrue(texts.contains(app.getString(R.string.btn_sign_up)));
        assertTrue(texts.contains(app.getString(R.string.pref_title_product_tour)));

        File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getCanonicalPath());
    }
}
