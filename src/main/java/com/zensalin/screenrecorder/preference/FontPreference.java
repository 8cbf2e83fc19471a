/*
 * Shows the watermark font choices as a list dialog and stores the chosen font's name as the
 * preference value. Before the dialog opens, onPrepareDialogBuilder calls applySavedFont to mark
 * the saved font in the shared FontAdapter. The OK handler then reads the adapter's selection back
 * and turns it into a name. Auto-style fonts are stored under the fixed names DEFAULT and
 * DEFAULT_BOLD, and any other font under its own name.
 */
package com.zensalin.screenrecorder.preference;

import adapter.FontAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zensalin.screenrecorder.R;

import java.util.List;

import app.model.TypefaceSpec;

public class FontPreference extends ListPreference {

    /**
     * Every constructor creates it once, and it is reused each time the dialog opens, so its
     * selection has to be reset before each opening.
     */
    private FontAdapter fontAdapter;

    public FontPreference(Context context) {
        super(context);
        initAdapter();
    }

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public FontPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAdapter();
    }

    private void initAdapter() {
        fontAdapter = new FontAdapter(getContext());
    }

    /**
     * Marks the font saved under pref_watermark_font as selected before the dialog opens, after
     * clearing a pick that was abandoned. A null or empty saved name leaves nothing selected.
     */
    private void applySavedFont() {
        List<TypefaceSpec> fontItems = FontAdapter.buildFontItems(getContext());
        for (TypefaceSpec spec : fontItems) {
            spec.setChecked(false);
        }
        fontAdapter.setSelected(null);

        String oldFontName = getPreferenceManager().getSharedPreferences()
                .getString(getContext().getString(R.string.pref_watermark_font), null);

        if (oldFontName != null && oldFontName.length() > 0) {

            // The two fixed names map by position: the first font item stands for DEFAULT and the
            // second for DEFAULT_BOLD.
            if (oldFontName.equalsIgnoreCase("DEFAULT")) {
                fontItems.get(0).setChecked(true);
                fontAdapter.setSelected(fontItems.get(0));
            } else if (oldFontName.equalsIgnoreCase("DEFAULT_BOLD")) {
                fontItems.get(1).setChecked(true);
                fontAdapter.setSelected(fontItems.get(1));
            } else {
                // Other names match case-insensitively; the first match wins, and an unknown name
                // leaves nothing selected.
                for (TypefaceSpec spec : fontItems) {
                    if (spec.getName().equalsIgnoreCase(oldFontName)) {
                        spec.setChecked(true);
                        fontAdapter.setSelected(spec);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        applySavedFont();
        // No item click listener is given; the choice is read from the adapter only when OK is
        // pressed.
        builder.setAdapter(fontAdapter, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TypefaceSpec spec = fontAdapter.getSelected();
                // If nothing is selected the value stays DEFAULT; an auto-style font gives
                // DEFAULT_BOLD only when its style is bold, and DEFAULT otherwise.
                String fontName = "DEFAULT";
                if (spec != null) {
                    String specName = spec.getName();
                    if (spec.isAutoStyle()) {
                        if (spec.getStyle() == Typeface.BOLD) {
                            fontName = "DEFAULT_BOLD";
                        }
                    } else {
                        fontName = specName;
                    }
                    spec.setChecked(false);
                }
                fontAdapter.notifyDataSetChanged();

                // The change listener can veto the choice; only an accepted name is stored through
                // setValue.
                if (callChangeListener(fontName)) {
                    setValue(fontName);
                }
            }
        });
    }
}
