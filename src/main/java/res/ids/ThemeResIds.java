/*
 * Holds one fixed integer resource identifier constant.
 */
package res.ids;

public final class ThemeResIds {
    public static final int resourceId = 2131755202;
}
