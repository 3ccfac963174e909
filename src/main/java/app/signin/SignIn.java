/*
 * Static registry that, at class load, pairs each of two names, "SignIn.API" and
 * "SignIn.INTERNAL_API", with its own factory and its own o2.a_2.g_2 key. Only the first pair and
 * its builder are public; the internal pair is reachable only inside this class.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;

public final class SignIn {
    private static final o2.a_2.g_2<d3.a_2> clientKey = new o2.a_2.g_2<>();
    private static final o2.a_2.g_2<d3.a_2> internalClientKey = new o2.a_2.g_2<>();
    public static final o2.a_2.a_3<d3.a_2, SignInOptions> clientBuilder = new SignInClientFactory();
    private static final o2.a_2.a_3<d3.a_2, InternalSignInOptions> internalClientBuilder = new InternalSignInClientFactory();
    private static final Scope profileScope = new Scope("profile");
    private static final Scope emailScope = new Scope("email");
    public static final o2.a_2<SignInOptions> api = new o2.a_2<>("SignIn.API", clientBuilder, clientKey);
    private static final o2.a_2<InternalSignInOptions> internalApi = new o2.a_2<>("SignIn.INTERNAL_API", internalClientBuilder, internalClientKey);
}
