/*
 * Builds the comma-separated lists of ? used as SQL bind placeholders.
 */
package app.room.util;

public class PlaceholderUtil {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * For 3, this appends ?,?,?. A count of zero or less appends nothing.
     */
    public static void appendPlaceholders(StringBuilder builder, int numPlaceholders) {
        for (int i = 0; i < numPlaceholders; i++) {
            builder.append("?");
            if (i < numPlaceholders - 1) {
                builder.append(",");
            }
        }
    }

    public static StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

}
