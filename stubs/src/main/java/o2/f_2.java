// Stand-in: Play services sign-in internals that the unused library copy in app/signin refers to (the renamed
// GoogleApiClient with its ConnectionCallbacks a_2 and OnConnectionFailedListener b_2); not a working sign-in.
package o2;

public abstract class f_2 {

    public interface a_2 {
    }

    public interface b_2 {
    }
}
