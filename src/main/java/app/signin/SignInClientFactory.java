/*
 * Creates a d3.a_2 from the given context, looper, settings and callbacks with the flag true,
 * taking its options from the Object argument.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

final class SignInClientFactory extends o2.a_2.a_3
{
    @Override
    public final o2.a_2.f_2 a(Context context, Looper looper, q2.e_2 settings, Object o, o2.f_2.a_2 connectionCallbacks, o2.f_2.b_2 connectionFailedListener) {
        SignInOptions options = null;
        // A null argument falls back to DEFAULT_OPTIONS, while a non-null argument of another type
        // throws ClassCastException at the cast.
        if (o != null) {
            options = (SignInOptions)o;
        }
        else {
            options = SignInOptions.DEFAULT_OPTIONS;
        }
        return new d3.a_2(context, looper, true, settings, options, connectionCallbacks, connectionFailedListener);
    }
}
