/*
 * Describes a scheduled job through getters only: its identity, target service, extras, trigger,
 * retry strategy, constraint codes and recurrence.
 */
package jobs.scheduler;

import android.os.Bundle;

import com.firebase.jobdispatcher.p_2;
import com.firebase.jobdispatcher.q_2;

public interface JobParameters {
    boolean isReplaceCurrent();

    Bundle getExtras();

    String getTag();

    String getService();

    q_2 getTrigger();

    int getLifetime();

    int[] getConstraints();

    p_2 getRetryStrategy();

    boolean isRecurring();
}
