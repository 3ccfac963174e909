package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

// Forwards a click on the span to the listener, together with the span's id
public final class AccessibleSpan extends ClickableSpan {

    private final int spanId;
    private final SpanListener listener;
    private final int position;

    /**
     * The listener must be non-null because onClick calls it unchecked.
     */
    public AccessibleSpan(int spanId, SpanListener listener, int position) {
        this.spanId = spanId;
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        // The id travels in the bundle while the position is passed separately.
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        listener.onSpanClick(position, args);
    }
}
