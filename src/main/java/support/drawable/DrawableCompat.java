/*
 * Static helpers that forward each call straight to the matching Drawable method, with no version
 * checks or wrapping of their own. wrap returns its argument unchanged, and unwrap only unpacks
 * WrappedDrawable instances, so unwrap(wrap(d)) gives back d unless d was itself a wrapper.
 */
package support.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.WrappedDrawable;

public final class DrawableCompat {

    public static void clearColorFilter(Drawable drawable) {
        drawable.clearColorFilter();
    }

    public static int getLayoutDirection(Drawable drawable) {
        return drawable.getLayoutDirection();
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    @Deprecated
    public static void jumpToCurrentState(Drawable drawable) {
        drawable.jumpToCurrentState();
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return drawable.setLayoutDirection(layoutDirection);
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }

    /**
     * The cast to T is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
     * assignment, not here.
     */
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        return drawable instanceof WrappedDrawable
                ? (T) ((WrappedDrawable) drawable).getWrappedDrawable()
                : (T) drawable;
    }

    /**
     * No tint wrapper is created; tint calls on the result go directly to the given drawable.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }
}
