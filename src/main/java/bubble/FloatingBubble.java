/*
 * Adds bubble views as overlay windows and drives each one with its own touch listener. A press
 * that stays within the touch slop is a tap and asks the callback to toggle the menu. A larger
 * move drags the window, calls onActive and shows a trash target near the bottom whose icon turns
 * active while the finger is close. On release, a drop near the trash removes every bubble and
 * calls onClose; otherwise the trash hides, the bubble may snap to a side edge, and onReset then
 * onIdle follow.
 */
package bubble;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A bubble over other apps. A tap toggles its menu; it can be dragged, snaps to the nearer side
 * edge when let go (behavior 1), and closes when dropped on the trash target.
 */
public class FloatingBubble {
    public static final int BEHAVIOR_SNAP_TO_EDGE = 1;

    private final Context context;
    private final BubbleMenuCallback callback;
    private final WindowManager windowManager;
    /**
     * addView fills views and windowParams in parallel. Each params object is the same one its
     * drag listener changes, so writing to it and calling updateViewLayout moves that window.
     */
    private final List<View> views = new ArrayList<>();
    private final List<WindowManager.LayoutParams> windowParams = new ArrayList<>();
    private int behavior;
    private int trashIcon, trashActiveIcon;
    private ImageView trashView;

    public static class Params {
        public int x;
        public int y;
    }

    public FloatingBubble(Context context, BubbleMenuCallback callback) {
        this.context = context;
        this.callback = callback;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setTrashIcon(int resId) {
        trashIcon = resId;
    }

    public void setTrashActiveIcon(int resId) {
        trashActiveIcon = resId;
    }

    public List<View> getViews() {
        return views;
    }

    /**
     * Builds wrap-content overlay params: TYPE_APPLICATION_OVERLAY from Android O on and
     * TYPE_PHONE before. The window is not focusable, so key input stays with the app below, and
     * top-start gravity makes x and y offsets from the screen's top-left corner.
     */
    static WindowManager.LayoutParams overlayParams(int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        return params;
    }

    public void addView(View view, Params params) {
        WindowManager.LayoutParams layoutParams = overlayParams(params.x, params.y);
        views.add(view);
        windowParams.add(layoutParams);
        view.setOnTouchListener(new DragListener(view, layoutParams));
        windowManager.addView(view, layoutParams);
    }

    public void remove() {
        for (View view : views) {
            // Views without a parent are in no window and are skipped, so a second remove finds
            // nothing to detach.
            if (view.getParent() != null) {
                windowManager.removeView(view);
            }
        }
        views.clear();
        windowParams.clear();
        hideTrash();
    }

    private void showTrash() {
        if (trashView == null) {
            trashView = new ImageView(context);
            trashView.setImageResource(trashIcon);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // With bottom gravity, y counts upward from the screen's bottom, so the trash sits an
            // eighth of the screen height above it. It is not touchable, so touches reach the
            // windows beneath.
            WindowManager.LayoutParams params = overlayParams(0, metrics.heightPixels / 8);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            windowManager.addView(trashView, params);
        }
    }

    private void hideTrash() {
        if (trashView != null) {
            windowManager.removeView(trashView);
            trashView = null;
        }
    }

    private boolean isOverTrash(float rawX, float rawY) {
        if (trashView == null) {
            return false;
        }
        // The trash's window is placed by its gravity: centred, params.y above the screen's bottom.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) trashView.getLayoutParams();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 screen, a 100 x 100 trash and y 240 give left 490 and bottom
        // 1680, so the box is 490..590 by 1580..1680. The slack of one trash width widens it to
        // 390..690 by 1480..1780.
        int left = (metrics.widthPixels - trashView.getWidth()) / 2, bottom = metrics.heightPixels - params.y;
        Rect bounds = new Rect(left, bottom - trashView.getHeight(), left + trashView.getWidth(), bottom);
        int slack = bounds.width();
        bounds.inset(-slack, -slack);
        return bounds.contains((int) rawX, (int) rawY);
    }

    private class DragListener implements View.OnTouchListener {
        private final View view;
        private final WindowManager.LayoutParams params;
        private final int touchSlop;
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        DragListener(View view, WindowManager.LayoutParams params) {
            this.view = view;
            this.params = params;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    // Moving past the touch slop, measured as straight-line distance from the
                    // press, turns the gesture into a drag once; below that distance it can still
                    // end as a tap.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        callback.onActive();
                        showTrash();
                    }
                    if (dragging) {
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        windowManager.updateViewLayout(view, params);
                        if (trashView != null) {
                            trashView.setImageResource(isOverTrash(event.getRawX(), event.getRawY()) ? trashActiveIcon : trashIcon);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        // A tap flips the menu by the view's activated state, which the menu sets
                        // while it is open.
                        callback.setExpanded(!view.isActivated());
                        return true;
                    }
                    if (isOverTrash(event.getRawX(), event.getRawY())) {
                        remove();
                        callback.onClose();
                        return true;
                    }
                    hideTrash();
                    if (behavior == BEHAVIOR_SNAP_TO_EDGE) {
                        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                        // Snaps by the view's center: on a 1080 px screen a 100 px view at x 400
                        // has its center at 450, which is below 540, so x becomes 0; at x 600 it
                        // would become 980.
                        params.x = params.x + view.getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - view.getWidth();
                        windowManager.updateViewLayout(view, params);
                    }
                    // onReset is called before onIdle on every drag that ends away from the trash.
                    callback.onReset();
                    callback.onIdle();
                    return true;
                default:
                    return false;
            }
        }
    }
}
