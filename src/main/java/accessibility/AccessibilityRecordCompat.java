/*
 * Static helpers that set scroll limits and a virtual source on an accessibility record. Each
 * setter runs only on platform versions that offer it and does nothing on older ones.
 */
package accessibility;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
    public static void setMaxScrollX(AccessibilityRecord record, int scrollX) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            record.setMaxScrollX(scrollX);
        }
    }

    public static void setMaxScrollY(AccessibilityRecord record, int scrollY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            record.setMaxScrollY(scrollY);
        }
    }

    public static void setRecordSource(
            AccessibilityRecord record, View root, int virtualDescendantId) {
        // setSource with a virtual descendant id exists from Jelly Bean on; below that, this call
        // leaves the record's source unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            record.setSource(root, virtualDescendantId);
        }
    }
}
