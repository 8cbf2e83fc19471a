/*
 * Reads the system font configuration with a pull parser and pairs each named family with the
 * first of its font files that exists and can be read under the system fonts folder. A missing or
 * unreadable configuration gives an empty list, while a parse or read failure propagates as an
 * exception.
 */
package app.dialog;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The font families of the system (its fonts.xml), each with a font file the app can read.
 */
public class FontCatalog {
    private static final File FONTS_CONFIG = new File("/system/etc/fonts.xml");
    private static final File FONTS_DIR = new File("/system/fonts");

    public static class FontFile {
        public String name;
        public String file;

        public FontFile(String name, String file) {
            this.name = name;
            this.file = file;
        }
    }

    /**
     * Empty when the system lists no fonts.
     */
    public static List<FontFile> loadFontFiles() throws Exception {
        List<FontFile> fonts = new ArrayList<>();
        if (!FONTS_CONFIG.canRead()) {
            return fonts;
        }
        try (InputStream in = new FileInputStream(FONTS_CONFIG)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Holds the name of the latest family that still has no file. It is reset to null once
            // a file is found, so each family adds at most one entry and its later fonts are
            // skipped; fonts of a family without a name attribute are skipped too.
            String family = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("family".equals(parser.getName())) {
                    family = parser.getAttributeValue(null, "name");
                } else if ("font".equals(parser.getName()) && family != null) {
                    // nextText returns the element's text, which is resolved against FONTS_DIR
                    // after trimming the whitespace around it.
                    File file = new File(FONTS_DIR, parser.nextText().trim());
                    if (file.canRead()) {
                        fonts.add(new FontFile(family, file.getPath()));
                        family = null;
                    }
                }
            }
        }
        return fonts;
    }
}
