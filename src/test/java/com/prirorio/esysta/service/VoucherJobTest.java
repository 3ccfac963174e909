/*
 * Follows a refused voucher from VoucherActivity through SyncService. The code is typed, the
 * verify button queues VERIFY_VOUCHER, and the test runs that work item on a fresh service. It
 * then waits for the EditText's error and finds the refused-voucher message among the visible
 * texts, with the general error absent. Finally it checks that the accepted text is not visible,
 * the field stays editable, and both voucher feature preferences remain 0.
 */
package com.prirorio.esysta.service;

import static com.prirorio.esysta.PortalTestSupport.await;
import static com.prirorio.esysta.PortalTestSupport.visibleTexts;
import static com.prirorio.esysta.PortalTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.prirorio.esysta.PortalTestSupport;
import com.prirorio.esysta.R;
import com.prirorio.esysta.ui.VoucherActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.log.AppPreferences;

/**
 * The voucher (the app's licence check): a signed-in user enters a code on VoucherActivity; the
 * VERIFY_VOUCHER job sends it, the portal refuses it, the screen shows the portal's error and the
 * app's refused-voucher message, and the app keeps no voucher features.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTestSupport.RecordingJobScheduler.class)
public class VoucherJobTest {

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
    public void aRefusedVoucherIsShownAndGrantsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PortalTestSupport.storeSignedIn(app, PortalTestSupport.fullAccess("voucher@example.org", "Secret-123", ""));
        VoucherActivity screen = Robolectric.buildActivity(VoucherActivity.class).setup().get();
        EditText code = screen.findViewById(R.id.voucher_edittext);

        code.setText("ABCD-1234-EFGH");
        screen.findViewById(R.id.verify_voucher_button).performClick();
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(work("VERIFY_VOUCHER"));

        // await returns once getError is non-null, so the assertion below sees the error that the
        // answer set.
        await(() -> code.getError());
        // The field's error must read exactly this message.
        assertEquals("This voucher code is not valid.", code.getError().toString());
        // the portal's 412 is a refused voucher, not a general error
        List<String> texts = await(() -> {
            List<String> t = visibleTexts(screen.getWindow().getDecorView());
            return t.contains(app.getString(R.string.voucher_error)) ? t : null;
        });
        assertFalse(texts.contains(app.getString(R.string.error_general)));
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.voucher_accepted_textview).getVisibility());
        // The field stays enabled after the refusal, so another code can be entered.
        assertTrue(code.isEnabled());
        // Both feature values must still be 0, so a refused code grants neither set of features.
        assertEquals(0, AppPreferences.getVoucherFeaturesAssistant(app));
        assertEquals(0, AppPreferences.getVoucherFeaturesConnect(app));
    }
}
