/*
 * A clickable text span that, when tapped, asks an accessibility node to perform one fixed action.
 * It passes the span's id in a bundle so the node's action handler can tell which span was
 * clicked.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickableSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat provider;
    private final int action;

    public AccessibilityClickableSpan(
            int spanId,
            AccessibilityNodeInfoCompat provider,
            int action) {
        this.spanId = spanId;
        this.provider = provider;
        this.action = action;
    }

    @Override
    public void onClick(View widget) {
        // The widget argument is not used. The span id is the only thing the bundle carries, under
        // a fixed key that the receiving action handler has to read.
        Bundle bundle = new Bundle();
        bundle.putInt(
                "ACCESSIBILITY_CLICKABLE_SPAN_ID",
                spanId);
        provider.performAction(
                action,
                bundle);
    }
}
