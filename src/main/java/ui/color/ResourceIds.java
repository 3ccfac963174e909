/*
 * Holds four fixed integer resource identifier constants, referred to by number elsewhere.
 */
package ui.color;

public final class ResourceIds {
    public static final int resourceId1 = 2131165261;
    public static final int resourceId2 = 2131165262;
    public static final int resourceId3 = 2131165331;
    public static final int resourceId4 = 2131165347;
}
