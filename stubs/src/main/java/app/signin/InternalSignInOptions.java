// Stand-in: Play services sign-in internals that the unused library copy in app/signin refers to (the options
// type of the internal sign-in API); not a working sign-in.
package app.signin;

public final class InternalSignInOptions implements o2.a_2.d_2 {

    private InternalSignInOptions() {
    }

    public static SignInOptions getSignInOptions() {
        return SignInOptions.DEFAULT_OPTIONS;
    }
}
