// Stand-in: Play services sign-in internals that the unused library copy in app/signin refers to (the renamed
// com.google.android.gms.signin.internal.SignInClientImpl); not a working sign-in.
package d3;

import android.content.Context;
import android.os.Looper;

import app.signin.SignInOptions;

public class a_2 implements o2.a_2.f_2 {

    public a_2(Context context, Looper looper, boolean isPublic, q2.e_2 settings, SignInOptions options,
            o2.f_2.a_2 connectionCallbacks, o2.f_2.b_2 connectionFailedListener) {
    }
}
