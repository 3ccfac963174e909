// Stand-in: the click target of the unused copy app/accessibility/AccessibleSpan (in androidx core that is
// AccessibilityNodeInfoCompat.performAction(int, Bundle)).
package app.accessibility;

import android.os.Bundle;

public interface SpanListener {

    void onSpanClick(int action, Bundle args);
}
