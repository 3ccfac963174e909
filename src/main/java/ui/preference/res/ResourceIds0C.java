/*
 * Groups four compile-time int constants, each named by a hex suffix, for reference elsewhere.
 */
package ui.preference.res;

public final class ResourceIds0C {
    public static final int
            ID_006E =  2131492974,
            ID_00BB =  2131493051,
            ID_00C4 =  2131493060,
            ID_00C8 =  2131493064;
}
