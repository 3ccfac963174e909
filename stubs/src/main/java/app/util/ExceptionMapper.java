// Stand-in: how Play services tasks hands a failed task's exception to OnFailureListener (checked non-null),
// for the unused copy app/tasks/FailureTask.
package app.util;

import com.google.android.gms.common.internal.Preconditions;

public final class ExceptionMapper {

    private ExceptionMapper() {
    }

    public static Exception wrap(Exception exception) {
        return Preconditions.checkNotNull(exception);
    }
}
