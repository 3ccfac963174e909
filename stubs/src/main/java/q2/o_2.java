// Bridge: the renamed com.google.android.gms.common.internal.Preconditions (f = checkNotNull).
package q2;

import com.google.android.gms.common.internal.Preconditions;

public final class o_2 {

    private o_2() {
    }

    public static <T> T f(T reference) {
        return Preconditions.checkNotNull(reference);
    }
}
