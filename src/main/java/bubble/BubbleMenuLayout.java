/*
 * Builder collects views and, on build, wraps them in a square FrameLayout with the given
 * background, sized by the bubble_item_size dimension.
 */
package bubble;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.zensalin.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the menu's item frames: each build() wraps the views added since the last one.
 */
public class BubbleMenuLayout {

    public static class Builder {
        private final Context context;
        private final List<View> items = new ArrayList<>();
        private Drawable background;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder addItem(View view) {
            items.add(view);
            return this;
        }

        public FrameLayout build() {
            FrameLayout frame = new FrameLayout(context);
            // The background setting is kept across builds, so every later frame gets it until it
            // is set again.
            frame.setBackground(background);
            for (View item : items) {
                frame.addView(item);
            }
            // Without clearing, the next build would add the same views to a second frame, and a
            // view can have only one parent.
            items.clear();
            int size = context.getResources().getDimensionPixelSize(R.dimen.bubble_item_size);
            frame.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            return frame;
        }
    }
}
