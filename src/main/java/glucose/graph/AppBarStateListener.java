/*
 * Sorts each app bar offset into expanded (offset 0), collapsed (offset at or past the total
 * scroll range) or neutral (anything between). It calls onStateChanged only when that state
 * differs from the stored one, so repeated offsets in one state fire once, and a first neutral
 * offset fires nothing.
 */
package glucose.graph;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    public static final int STATE_EXPANDED = 1;
    public static final int STATE_COLLAPSED = 2;
    public static final int STATE_NEUTRAL = 0;

    private int state = STATE_NEUTRAL;

    @Override
    public final void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        if (verticalOffset == 0) {
            if (state != STATE_EXPANDED) {
                onStateChanged(appBarLayout, STATE_EXPANDED);
            }
            state = STATE_EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != STATE_COLLAPSED) {
                onStateChanged(appBarLayout, STATE_COLLAPSED);
            }
            state = STATE_COLLAPSED;
        } else {
            if (state != STATE_NEUTRAL) {
                onStateChanged(appBarLayout, STATE_NEUTRAL);
            }
            state = STATE_NEUTRAL;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}
