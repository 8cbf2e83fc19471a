/*
 * Stores a colour int in the preferences. A click opens a dialog with a row of seven square
 * swatches; tapping one offers it to the change listener, saves it if the listener accepts, and
 * closes the dialog either way.
 */
package com.zensalin.screenrecorder.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A colour, stored as an int, picked from a row of swatches.
 */
public class ColorPickerPreference extends Preference {
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a colour, with white when the attribute gives none.
        return a.getColor(index, Color.WHITE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Only a fresh preference writes its default; a restored one keeps its saved value.
        if (!restorePersistedValue && defaultValue != null) {
            persistInt((Integer) defaultValue);
        }
    }

    @Override
    protected void onClick() {
        LinearLayout swatches = new LinearLayout(getContext());
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(swatches).create();
        // 40 dp in pixels, so a density of 2.0 gives 80 px per swatch side.
        int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
        for (int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                if (callChangeListener(color)) {
                    persistInt(color);
                }
                dialog.dismiss();
            });
            swatches.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
        dialog.show();
    }
}
