/*
 * Checks auto-lock timing on the main looper's clock for a signed-in device that is not trusted.
 * Idling one second short of the stored gui-lock seconds must leave the app unlocked with no
 * activity started. Two more seconds must lock it and start RegainAccessActivity. The portal is
 * shared across the class, and settle runs after each test.
 */
package com.prirorio.esysta.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prirorio.esysta.PortalTestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.log.AppPreferences;

/**
 * On a device that is not trusted, the Dashboard starts the auto-logout timer with the
 * portal's gui_locks_in seconds; when they have passed, the app is locked and RegainAccessActivity
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLockJobTest {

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
    public void anUntrustedDeviceLocksAfterTheGuiLockSeconds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(ctx, PortalTestSupport.fullAccess("uwe@example.org", "Secret-123", ""));
        AppPreferences.setTrustedDevice(ctx, false);
        // The limit is read after storeSignedIn, so it is the value that sign-in stored.
        long seconds = AppPreferences.getGuiLockSeconds(ctx);

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The paused main looper moves its clock by the given duration and runs posted work only
        // once it is due. At seconds − 1 the lock must not have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertFalse(AppPreferences.isGuiLock(ctx));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The clock now stands at seconds + 1, past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppPreferences.isGuiLock(ctx));
        // The intent comes from the application's record of started activities, since the lock is
        // not tied to the Dashboard instance.
        Intent regain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RegainAccessActivity.class.getName(), regain.getComponent().getClassName());
    }
}
