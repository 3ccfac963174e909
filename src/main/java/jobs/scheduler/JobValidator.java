/*
 * Checks job parameters and returns error messages; ValidatingJobValidator treats a null result as
 * valid.
 */
package jobs.scheduler;

import java.util.List;

public interface JobValidator {
    List<String> validate(JobParameters jobParameters);
}
