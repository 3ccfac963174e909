// Bridge: the renamed com.google.android.gms.common.internal.Objects (a = equal, b = hashCode).
package q2;

import com.google.android.gms.common.internal.Objects;

public final class n_2 {

    private n_2() {
    }

    public static boolean a(Object a, Object b) {
        return Objects.equal(a, b);
    }

    public static int b(Object... objects) {
        return Objects.hashCode(objects);
    }
}
