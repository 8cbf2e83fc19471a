/*
 * Fills the overlay with a bottom-end TextView styled from the watermark preferences and restyles
 * it when a start command sets watermark_changed. Text, colours, size and font are all reapplied
 * on each restyle.
 */
package com.zensalin.screenrecorder.service;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zensalin.screenrecorder.R;

import adapter.FontAdapter;
import app.model.TypefaceSpec;

/**
 * Draws the watermark text with its font, colours and size over other apps.
 */
public class ShowWatermarkService extends OverlayService {

    @Override
    protected View createOverlay() {
        return new TextView(this);
    }

    @Override
    protected void applyPreferences(SharedPreferences preferences) {
        TextView textView = (TextView) overlayView;
        textView.setText(preferences.getString(getString(R.string.pref_watermark_text), ""));
        // With no colours stored the text is white on a transparent background.
        textView.setTextColor(preferences.getInt(getString(R.string.pref_watermark_text_color), Color.WHITE));
        textView.setBackgroundColor(preferences.getInt(getString(R.string.pref_watermark_bg_color), Color.TRANSPARENT));
        // A cleared size field keeps the default size.
        String textSize = preferences.getString(getString(R.string.pref_watermark_text_size), "");
        // The size is stored as text and applied in pixels, not scaled units: "30" gives 30 px
        // whatever the screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(textSize.isEmpty() ? "30" : textSize));
        textView.setTypeface(getTypeface(preferences.getString(getString(R.string.pref_watermark_font), "DEFAULT")));
    }

    /**
     * The font as FontPreference stores it: "DEFAULT", "DEFAULT_BOLD" or a listed font's name.
     */
    private Typeface getTypeface(String fontName) {
        // Checked before the font list, so "DEFAULT_BOLD" in any letter case never reaches the
        // search.
        if ("DEFAULT_BOLD".equalsIgnoreCase(fontName)) {
            return Typeface.DEFAULT_BOLD;
        }
        for (TypefaceSpec spec : FontAdapter.buildFontItems(this)) {
            // Auto-style entries are skipped; the first other entry whose name matches ignoring
            // case supplies its family name and style.
            if (!spec.isAutoStyle() && spec.getName().equalsIgnoreCase(fontName)) {
                return Typeface.create(spec.getFont().name, spec.getStyle());
            }
        }
        // "DEFAULT" and any name without a match end here.
        return Typeface.DEFAULT;
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM | Gravity.END;
    }

    @Override
    protected String getChangedExtra() {
        return "watermark_changed";
    }
}
