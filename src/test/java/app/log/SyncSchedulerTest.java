package app.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A refresh on resume is due without a recorded refresh, after 15 minutes, or after a clock change. */
@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {

    @Test
    public void refreshIsDueOnlyWhenNoneIsRecordedOrTheLastIsOld() {
        Context context = RuntimeEnvironment.getApplication();
        long now = 1_714_560_000_000L;

        assertTrue(SyncScheduler.isSyncDue(context, now));

        AppPreferences.setRefreshTriggered(context, now);
        assertFalse(SyncScheduler.isSyncDue(context, now + 60_000L));
        assertFalse(SyncScheduler.isSyncDue(context, now + 15 * 60_000L - 1));
        assertTrue(SyncScheduler.isSyncDue(context, now + 15 * 60_000L));
        // the clock was set back before the recorded refresh
        assertTrue(SyncScheduler.isSyncDue(context, now - 60_000L));

        // an API error clears the record
        AppPreferences.setRefreshTriggered(context, 0L);
        assertTrue(SyncScheduler.isSyncDue(context, now + 60_000L));
    }
}
