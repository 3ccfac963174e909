/*
 * Holds one static method that takes a Runnable.
 */
package app.novo;

public class ThreadUtil {
    public static void runOnMainThread(final Runnable runnable) {

    }
}
