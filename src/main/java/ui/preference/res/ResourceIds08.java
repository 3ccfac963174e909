/*
 * Holds one compile-time int constant for other code to reference by name.
 */
package ui.preference.res;

public final class ResourceIds08 {
    public static final int PREFERENCE_RES_ID = 2131230864;
}
