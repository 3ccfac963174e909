/*
 * Groups two compile-time int constants, each named by a hex suffix, for reference elsewhere.
 */
package ui.preference.res;

public final class ResourceIds0F {
    public static final int
            ID_0122 =  2131689762,
            ID_02D5 =  2131690197;
}
