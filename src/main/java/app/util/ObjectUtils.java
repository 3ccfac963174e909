/*
 * Static helpers that hand equality and hashing to java.util.Objects, plus a toString that falls
 * back to a default for null.
 */
package app.util;

import java.util.Objects;

public class ObjectUtils {

    public static boolean equal(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }

    public static int hash(Object... objects) {
        return Objects.hash(objects);
    }

    public static String toStringOrDefault(Object obj, String defaultValue) {
        return obj != null ? obj.toString() : defaultValue;
    }
}
