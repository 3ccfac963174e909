// Stand-in: Play services sign-in internals that the unused library copy in app/signin refers to (the renamed
// com.google.android.gms.common.internal.ClientSettings, a parameter type only); not a working sign-in.
package q2;

public final class e_2 {
}
