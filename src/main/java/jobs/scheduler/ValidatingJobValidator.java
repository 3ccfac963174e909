/*
 * Wraps another validator and forwards validate to it. check turns any error list into an
 * InvalidJobParametersException.
 */
package jobs.scheduler;

import android.text.TextUtils;

import java.util.List;

public class ValidatingJobValidator implements JobValidator {
    private final JobValidator delegate;

    public ValidatingJobValidator(JobValidator delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<String> validate(JobParameters jobParameters) {
        return this.delegate.validate(jobParameters);
    }

    private static void throwIfInvalid(List<String> errors) {
        // Any non-null list counts as a failure, even an empty one; only a null result passes.
        if (errors != null) {
            throw new InvalidJobParametersException("JobParameters is invalid", errors);
        }
    }

    public final void check(JobParameters parameters) {
        throwIfInvalid(validate(parameters));
    }

    public static final class InvalidJobParametersException extends RuntimeException {
        private final List<String> invalidParams;

        public InvalidJobParametersException(String detailMessage, List<String> invalidParams) {
            // Errors are joined after the message. For ["a", "b"] the text is "JobParameters is
            // invalid: a", then a newline and "  - b", so the first item has no dash.
            super(detailMessage + ": " + TextUtils.join("\n  - ", invalidParams));
            this.invalidParams = invalidParams;
        }
    }
}
