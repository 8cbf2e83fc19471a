/*
 * Lists font choices for a text overlay. Each row is labelled with the font's name, drawn in that
 * font and style, and marked with a radio image when checked. The item list and the loaded font
 * files live in static fields, so every adapter shares the same spec objects. Tapping a row moves
 * the checked flag from the previously selected spec to the tapped one and redraws every row.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zensalin.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

import app.dialog.FontCatalog;
import app.model.TypefaceSpec;

public class FontAdapter extends ArrayAdapter<TypefaceSpec> {
    private LayoutInflater inflater;
    /**
     * Static cache of font files. It stays null until a load succeeds, so a failed load is retried
     * on the next call.
     */
    private static List<FontCatalog.FontFile> fontCache;
    /**
     * Shared by every instance and rebuilt only while the list or the font cache is null.
     */
    private static List<TypefaceSpec> fontItems;
    /**
     * The spec this adapter last checked, through a tap or setSelected; null until one of those
     * happens.
     */
    private TypefaceSpec selected;

    public FontAdapter(Context context) {
        super(context, R.layout.item_text_overlay_font, buildFontItems(context));
        inflater = LayoutInflater.from(context);
    }

    @Nullable
    public static List<FontCatalog.FontFile> loadFonts() {
        try {
            // An exception from loading is printed and leaves the cache null, so this call returns
            // null.
            if (fontCache == null) {
                fontCache = FontCatalog.loadFontFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fontCache;
    }

    /**
     * There are two built-in entries, then four styles per font. For example, three fonts give 2 +
     * 3 × 4 = 14 items. If the fonts failed to load, only the built-in entries are returned and
     * the next call tries again.
     */
    public static List<TypefaceSpec> buildFontItems(Context context) {
        if(fontItems == null || fontCache == null) {
            fontItems = new ArrayList<>();
            fontItems.add(new TypefaceSpec(new FontCatalog.FontFile("DEFAULT", "DEFAULT"), Typeface.NORMAL, true));
            fontItems.add(new TypefaceSpec(new FontCatalog.FontFile("DEFAULT_BOLD", "DEFAULT_BOLD"), Typeface.BOLD, true));
            List<FontCatalog.FontFile> fonts = FontAdapter.loadFonts();
            for(FontCatalog.FontFile font : fonts != null ? fonts : new ArrayList<FontCatalog.FontFile>()) {
                fontItems.add(new TypefaceSpec(font, Typeface.NORMAL));
                fontItems.add(new TypefaceSpec(font, Typeface.BOLD));
                fontItems.add(new TypefaceSpec(font, Typeface.ITALIC));
                fontItems.add(new TypefaceSpec(font, Typeface.BOLD_ITALIC));
            }
        }
        return fontItems;
    }

    public TypefaceSpec getSelected() {
        return selected;
    }

    /**
     * The checked flag lives on the shared spec objects, so it outlives this adapter; FontPreference
     * clears it before it marks the saved font. The selected field belongs to this instance only.
     */
    public void setSelected(TypefaceSpec spec) {
        this.selected = spec;
    }

    private class FontViewHolder {
        TextView label;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final TypefaceSpec spec;
        FontViewHolder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.item_text_overlay_font, parent, false);
            holder = new FontViewHolder();
            holder.label = view.findViewById(R.id.radioButton);
            view.setTag(holder);
        } else {
            holder = (FontViewHolder) view.getTag();
        }

        spec = getItem(position);
        holder.label.setText(spec.getName());
        Typeface typeface;
        if (spec.isAutoStyle()) {
            // built-in entries use the shared default typefaces
            if (spec.getStyle() == Typeface.BOLD) {
                // Built-in entries skip Typeface.create and use the platform's shared default
                // typefaces: bold style gives DEFAULT_BOLD, and any other style gives DEFAULT.
                typeface = Typeface.DEFAULT_BOLD;
            } else {
                typeface = Typeface.DEFAULT;
            }
        }
        else {
            // Typeface.create looks the font up by family name with the requested style; an
            // unknown name falls back to the default family.
            typeface = Typeface.create(spec.getFont().name, spec.getStyle());
        }
        holder.label.setTypeface(typeface);
        boolean checked = spec.isChecked();
        int rbImage = (checked) ? R.drawable.ic_radio_active : R.drawable.ic_radio_normal;
        // The radio image goes in the right-hand slot of the label, and the other three slots are
        // cleared with 0.
        holder.label.setCompoundDrawablesWithIntrinsicBounds( 0, 0, rbImage, 0);

        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the previous selection is unchecked. If selected is still null, a spec
                // checked before any tap here stays checked alongside the new one.
                if(selected != null) {
                    selected.setChecked(false);
                }
                spec.setChecked(true);
                selected = spec;
                // Redraws all rows so their radio images match the updated flags.
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
