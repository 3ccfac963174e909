/*
 * Overrides a to create a d3.a_2 from the given context, looper, settings and callbacks, with the
 * flag false and options from InternalSignInOptions.getSignInOptions(). The Object argument o is
 * not used.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

final class InternalSignInClientFactory extends o2.a_2.a_3
{
    @Override
    public final o2.a_2.f_2 a(Context context, Looper looper, q2.e_2 settings, Object o, o2.f_2.a_2 connectionCallbacks, o2.f_2.b_2 connectionFailedListener) {
        return new d3.a_2(context, looper, false, settings, InternalSignInOptions.getSignInOptions(), connectionCallbacks, connectionFailedListener);
    }
}
