// Stand-in: Play services sign-in internals that the unused library copy in app/signin refers to (the renamed
// com.google.android.gms.common.api.Api and its nested types); not a working sign-in.
package o2;

import android.content.Context;
import android.os.Looper;

public final class a_2<O extends a_2.d_2> {

    public <C extends f_2> a_2(String name, a_3<C, O> clientBuilder, g_2<C> clientKey) {
    }

    /** Api.AbstractClientBuilder: a(...) = buildClient(...). */
    public abstract static class a_3<T extends f_2, O> {

        public abstract T a(Context context, Looper looper, q2.e_2 settings, O options,
                o2.f_2.a_2 connectionCallbacks, o2.f_2.b_2 connectionFailedListener);
    }

    /** Api.ApiOptions. */
    public interface d_2 {
    }

    /** Api.Client. */
    public interface f_2 {
    }

    /** Api.ClientKey. */
    public static final class g_2<C extends f_2> {
    }
}
