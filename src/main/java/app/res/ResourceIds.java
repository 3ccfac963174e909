/*
 * Holds one resource id as a constant set in a static initializer.
 */
package app.res;

final public class ResourceIds {
    static public final int resourceId;

    static {
        resourceId = 2131755559;
    }
}
