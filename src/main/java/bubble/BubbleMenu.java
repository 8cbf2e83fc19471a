/*
 * Opens and closes a menu of item views around a center view; Builder configures it. open reads
 * the center's position on screen and spreads the items evenly between the start and end angles on
 * a circle, mirroring the angles when the center lies in the right half. Each item is added as its
 * own overlay window, and collapse removes the attached ones. The expanded flag, the center's
 * activated state and the listener calls change together, and setExpanded only acts when the
 * requested state differs.
 */
package bubble;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Item views placed on an arc around a center view, each in its own overlay window. The arc
 * faces away from the screen edge the center view is nearer to.
 */
public class BubbleMenu {
    private final Context context;
    private final WindowManager windowManager;
    /**
     * These are the Builder's own list objects, not copies, and they are parallel: sizes.get(i)
     * holds the width and height of items.get(i).
     */
    private final List<View> items;
    private final List<int[]> sizes;
    private final int startAngle, endAngle;
    private final View centerView;
    private final Listener listener;
    private boolean expanded;

    public interface Listener {
        void onMenuOpened(BubbleMenu bubbleMenu);

        void onMenuClosed(BubbleMenu bubbleMenu);
    }

    private BubbleMenu(Builder builder) {
        context = builder.context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        items = builder.items;
        sizes = builder.sizes;
        startAngle = builder.startAngle;
        endAngle = builder.endAngle;
        centerView = builder.centerView;
        listener = builder.listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand) {
        if (expand && !expanded) {
            open();
        } else if (!expand && expanded) {
            collapse();
        }
    }

    private void open() {
        int[] center = new int[2];
        centerView.getLocationOnScreen(center);
        int centerX = center[0] + centerView.getWidth() / 2, centerY = center[1] + centerView.getHeight() / 2;
        boolean onRight = centerX > context.getResources().getDisplayMetrics().widthPixels / 2;
        // The radius is twice the larger of the center width and the first item's width, so a 60
        // px center with 48 px items gives 120 px.
        int radius = Math.max(centerView.getWidth(), sizes.isEmpty() ? 0 : sizes.get(0)[0]) * 2;
        for (int i = 0; i < items.size(); i++) {
            // Angles are spread evenly, so three items from 0 to 90 sit at 0, 45 and 90 degrees; a
            // single item sits at startAngle, which avoids dividing by zero.
            double degrees = items.size() == 1 ? startAngle : startAngle + (endAngle - startAngle) * i / (double) (items.size() - 1);
            // In the right half, 180 - degrees reflects the angle across the vertical axis, so 0
            // (pointing right) becomes 180 (pointing left). Screen y grows downward, so positive
            // angles open below the center.
            double angle = Math.toRadians(onRight ? 180 - degrees : degrees);
            int[] size = sizes.get(i);
            // Subtracting half the item size turns the point on the circle into the window's
            // top-left corner: center x 100, radius 120, angle 0 and width 48 give x = 196.
            int x = centerX + (int) (radius * Math.cos(angle)) - size[0] / 2;
            int y = centerY + (int) (radius * Math.sin(angle)) - size[1] / 2;
            WindowManager.LayoutParams params = FloatingBubble.overlayParams(x, y);
            params.width = size[0];
            params.height = size[1];
            windowManager.addView(items.get(i), params);
        }
        expanded = true;
        // FloatingBubble's tap reads the activated state of its view to choose between asking to
        // open and asking to close.
        centerView.setActivated(true);
        if (listener != null) {
            listener.onMenuOpened(this);
        }
    }

    public void collapse() {
        if (!expanded) {
            return;
        }
        for (View item : items) {
            if (item.getParent() != null) {
                windowManager.removeView(item);
            }
        }
        expanded = false;
        centerView.setActivated(false);
        if (listener != null) {
            listener.onMenuClosed(this);
        }
    }

    public void dismiss(boolean animated) {
        collapse();
    }

    /**
     * The center moved: an open menu closes, and opens at the new place next time.
     */
    public void reset() {
        collapse();
    }

    public static class Builder {
        private final Context context;
        private final List<View> items = new ArrayList<>();
        private final List<int[]> sizes = new ArrayList<>();
        private int startAngle, endAngle;
        private View centerView;
        private Listener listener;

        public Builder(Context context, boolean systemOverlay) {
            this.context = context;
        }

        public Builder addItem(View view, int width, int height) {
            items.add(view);
            sizes.add(new int[]{width, height});
            return this;
        }

        public Builder setStartAngle(int degrees) {
            startAngle = degrees;
            return this;
        }

        public Builder setEndAngle(int degrees) {
            endAngle = degrees;
            return this;
        }

        public Builder setCenterView(View view) {
            centerView = view;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public BubbleMenu build() {
            return new BubbleMenu(this);
        }
    }
}
