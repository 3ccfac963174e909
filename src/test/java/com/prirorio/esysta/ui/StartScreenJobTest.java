/*
 * Checks the one-time release notice on the start screen. With the reported Android release set to
 * 16, the first start screen shows an OptionsDialog titled as a release update. After its positive
 * button is clicked, a second start screen built in the same test shows no OptionsDialog.
 */
package com.prirorio.esysta.ui;

import static com.prirorio.esysta.PortalTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.dialog.OptionsDialog;

/** The start screen's notice of a new Android version; OK stores the release, so the next start shows none. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenJobTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalTestSupport.startPortal();
    }

    @After
    public void settle() throws Exception {
        PortalTestSupport.settle();
    }

    @AfterClass
    public static void stopPortal() {
        PortalTestSupport.stopPortal();
    }

    @Test
    public void theReleaseNoticeComesOnceAndOkStoresTheRelease() throws Exception {
        PortalTestSupport.startProcess(RuntimeEnvironment.getApplication());
        // a phone updated to a release that the app does not list as compatible
        ShadowBuild.setVersionRelease("16");
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Uses await because the notice can be added after setup has returned.
        OptionsDialog notice = await(() -> (OptionsDialog) start.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
        assertEquals(R.string.dialog_title_release_update, notice.getArguments().getInt("title_id"));
        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handling finish before the second screen reads what it
        // stored.
        shadowOf(Looper.getMainLooper()).idle();

        StartScreenActivity again = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Idling first gives the second screen the same chance to add a dialog, so the null that
        // follows means no notice was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(OptionsDialog.TAG));
    }
}
