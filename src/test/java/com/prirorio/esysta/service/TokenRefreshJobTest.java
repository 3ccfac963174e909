/*
 * Checks the 401 path. The portal's clock is moved ahead so that the stored access token has
 * expired there, and then a profile request is queued and run. That first round must leave a new
 * token in AppPreferences but no stored name. A second request, with queued work run on every
 * poll, must then load the name Tom set in the account.
 */
package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.portal;
import static com.prirorio.esysta.PortalTestSupport.runQueuedWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.JsonObject;
import com.prirorio.esysta.PortalTestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.log.AppPreferences;
import app.sync.SyncRequests;

/**
 * The portal answers a REST call with 401 once the access token has expired there; the app
 * refreshes the token, and its next call goes out with the new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class TokenRefreshJobTest {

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
    public void anExpiredTokenIsRefreshedAndTheNextCallSendsTheNewOne() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JsonObject oauth = PortalTestSupport.fullAccess("tom@example.org", "Secret-123", ",\"given_name\":\"Tom\"");
        PortalTestSupport.storeSignedIn(ctx, oauth);
        String before = oauth.get("access_token").getAsString();
        // Moves the portal's clock 3601 seconds ahead, enough for the portal to treat this token
        // as expired.
        portal.advanceClock(3601);

        SyncRequests.requestProfile(ctx);
        runQueuedWork();
        // Polls until the stored token differs from the original one, then returns the new token.
        String refreshed = await(() -> before.equals(AppPreferences.getAccessToken(ctx)) ? null : AppPreferences.getAccessToken(ctx));
        assertNotEquals(before, refreshed);
        assertNull(AppPreferences.getName(ctx));

        SyncRequests.requestProfile(ctx);
        // runQueuedWork sits inside the poll, so work queued while waiting is also run before the
        // name is checked again.
        assertEquals("Tom", await(() -> {
            runQueuedWork();
            return AppPreferences.getName(ctx);
        }));
    }
}
