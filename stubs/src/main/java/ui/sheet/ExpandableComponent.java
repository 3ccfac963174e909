// Bridge: the app's name for com.google.android.material.expandable.ExpandableWidget, used by the unused copy
// ui/sheet/ExpandedStateHelper.
package ui.sheet;

import com.google.android.material.expandable.ExpandableWidget;

public interface ExpandableComponent extends ExpandableWidget {
}
