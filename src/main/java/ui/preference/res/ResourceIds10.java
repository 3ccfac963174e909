/*
 * Holds a single compile-time int constant, ID_00F2, for reference elsewhere.
 */
package ui.preference.res;

public final class ResourceIds10 {
    public static final int
            ID_00F2 =  2131755250;
}
