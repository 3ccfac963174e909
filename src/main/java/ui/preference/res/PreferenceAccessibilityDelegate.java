/*
 * Supplies a RecyclerView item accessibility delegate that keeps the default item behaviour, then
 * lets the Preference shown in each row add its own node information. The default delegate is
 * captured once and used for both node setup and actions. The extra step runs only when the
 * adapter is a PreferenceGroupAdapter and the row maps to a non-null Preference.
 */
package ui.preference.res;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import androidx.core.view.AccessibilityDelegateCompat;

public class PreferenceAccessibilityDelegate extends RecyclerViewAccessibilityDelegate {
    final RecyclerView recyclerView;

    /**
     * Field initializers run after the superclass constructor, so the base item delegate already
     * exists. Without super, the call would reach the override below and return the
     * accessibilityDelegate field, which is still null at this point.
     */
    final AccessibilityDelegateCompat superDelegate = super.getItemDelegate();

    final AccessibilityDelegateCompat accessibilityDelegate = new AccessibilityDelegateCompat() {
        @Override
        public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfoCompat info) {
            // Defaults are applied first so the Preference can add to or replace them.
            superDelegate.onInitializeAccessibilityNodeInfo(host, info);

            final int position = recyclerView.getChildAdapterPosition(host);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (!(adapter instanceof PreferenceGroupAdapter)) {
                return;
            }

            final Preference preference = ((PreferenceGroupAdapter) adapter).getItem(position);

            if (preference == null) {
                return;
            }

            preference.onInitializeAccessibilityNodeInfo(info);
        }

        @Override
        public boolean performAccessibilityAction(final View host, final int action, final Bundle args) {
            return superDelegate.performAccessibilityAction(host, action, args);
        }
    };

    public PreferenceAccessibilityDelegate(final RecyclerView recyclerView) {
        super(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public AccessibilityDelegateCompat getItemDelegate() {
        return accessibilityDelegate;
    }
}
