/*
 * Holds one fixed integer resource identifier constant.
 */
package ui.color;

public final class DrawableIds {
    public static final int resourceId = 2131230935;
}
