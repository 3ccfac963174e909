package ui.preference.res;

import app.accessibility.FragmentUtils;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.d_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.n_2;

import delegate.AccessibilityHandler;

public class PreferenceAccessibilityDelegate extends n_2 {
    final RecyclerView recyclerView;

    /**
     * Taken from the parent's n() during construction. Calls below therefore reach the parent's
     * handler, not this class's override, which would recurse into itself.
     */
    final AccessibilityHandler superDelegate = super.n();

    /**
     * Returns early with only the parent's node info when the adapter is not a d_2 or has no
     * Preference at that position.
     */
    final AccessibilityHandler accessibilityDelegate = new AccessibilityHandler() {
        @Override
        public void initializeNodeInfo(final View host, final FragmentUtils info) {
            superDelegate.initializeNodeInfo(host, info);

            final int position = recyclerView.g0(host);
            final RecyclerView.g_2 adapter = recyclerView.getAdapter();

            if (!(adapter instanceof d_2)) {
                return;
            }

            final Preference preference = ((d_2) adapter).E(position);

            if (preference == null) {
                return;
            }

            preference.S(info);
        }

        @Override
        public boolean performAction(final View host, final int action, final Bundle args) {
            return superDelegate.performAction(host, action, args);
        }
    };

    public PreferenceAccessibilityDelegate(final RecyclerView recyclerView) {
        super(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public AccessibilityHandler n() {
        return accessibilityDelegate;
    }
}
