/*
 * Describes one font file in one style, with a display name that carries a style suffix, an
 * autoStyle flag and a checked flag for selection. The name is fixed at construction, and only
 * checked can change afterwards.
 */
package app.model;

import android.graphics.Typeface;

import app.dialog.FontCatalog;

public class TypefaceSpec {

    private String fontName;

    private int style;
    private boolean autoStyle = false;

    private FontCatalog.FontFile font;
    /**
     * Starts false; only setChecked changes it, never a constructor.
     */
    private boolean checked = false;

    public TypefaceSpec(FontCatalog.FontFile font, int style) {
        this(font, style, false);
    }

    /**
     * The font must not be null, since its name is read right away. The two-argument constructor
     * passes autoStyle as false.
     */
    public TypefaceSpec(FontCatalog.FontFile font, int style, boolean autoStyle) {
        this.autoStyle = autoStyle;

        this.font = font;
        this.style = style;

        this.fontName = font.name;

        // A font named Roboto with BOLD becomes Roboto-BOLD. NORMAL, or any other style value,
        // keeps the plain name.
        if (style == Typeface.BOLD) {
            this.fontName += "-BOLD";
        } else if (style == Typeface.ITALIC) {
            this.fontName += "-ITALIC";
        } else if (style == Typeface.BOLD_ITALIC) {
            this.fontName += "-BOLD_ITALIC";
        }
    }

    public FontCatalog.FontFile getFont() {
        return font;
    }

    public String getName() {
        return fontName;
    }

    public int getStyle() {
        return style;
    }

    public boolean isAutoStyle() {
        return autoStyle;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
