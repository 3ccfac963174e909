/*
 * Supplies a job validator and runs a job from an l_2 object, returning an int.
 */
package jobs.scheduler;

import com.firebase.jobdispatcher.l_2;

public interface JobEngine {
    JobValidator getValidator();

    int execute(l_2 jobParameters);
}
