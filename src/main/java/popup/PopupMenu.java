/*
 * Lays TextViews out in a LinearLayout held by a focusable, wrap-content PopupWindow. Each added
 * item becomes one padded white text view, and a click reports the item's position and id to the
 * listener.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of text items shown in a popup window at a point of an anchor view.
 */
public class PopupMenu {
    private final Context context;
    private final LinearLayout layout;
    private final PopupWindow window;
    private final List<PopupMenuItem> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    /**
     * @param orientation LinearLayout.HORIZONTAL (0) or VERTICAL (1)
     */
    public PopupMenu(Context context, int orientation) {
        this.context = context;
        layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
    }

    public void addItem(PopupMenuItem item) {
        // Captured at add time, and it matches the index getItem takes.
        int index = items.size();
        items.add(item);
        TextView view = new TextView(context);
        // 12 dp in pixels: 24 px at a density of 2.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(Color.WHITE);
        view.setText(item.title);
        view.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The listener is read at click time, so one set after the items were added still
                // receives the clicks.
                itemClickListener.onItemClick(this, index, item.id);
            }
        });
        layout.addView(view);
    }

    public PopupMenuItem getItem(int index) {
        return items.get(index);
    }

    public void show(View anchor, int x, int y) {
        // showAsDropDown places the window below the anchor's bottom-left corner; taking off the
        // anchor's height makes x and y count from its top-left, so y 10 on a 48 px anchor gives
        // an offset of -38.
        window.showAsDropDown(anchor, x, y - anchor.getHeight());
    }

    public void dismiss() {
        window.dismiss();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    public interface OnItemClickListener {
        void onItemClick(PopupMenu menu, int index, int itemId);
    }
}
