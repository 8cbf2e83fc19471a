/*
 * Reads the stream as UTF-8 line by line and collects the rows after a timing line into one cue,
 * emitted at the next blank line or at the end of input. Rows before any timing line, such as cue
 * numbers or a WEBVTT header, are dropped. Each finished cue goes to the list and, if one is
 * given, to the listener at once.
 */
package subtitle;

import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SRT and WebVTT cues: a block of lines with a "start --> end" timing line and the text
 * below it, blocks parted by blank lines. Times are in milliseconds.
 */
public class SubtitleParser {
    /**
     * Optional hours, one or two minute digits, two second digits, then a comma or dot and one to
     * three fraction digits.
     */
    private static final Pattern TIME = Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})");

    public interface LineListener {
        void onLine(TextTrackImpl.Line line);
    }

    /**
     * Throws on the first timing line that can't be read.
     */
    public static List<TextTrackImpl.Line> parseFile(File file, LineListener listener) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in, listener, true);
        }
    }

    /**
     * Skips the cues whose timing can't be read.
     */
    public static List<TextTrackImpl.Line> parseStream(InputStream in, LineListener listener) throws IOException {
        return parse(in, listener, false);
    }

    private static List<TextTrackImpl.Line> parse(InputStream in, LineListener listener, boolean strict) throws IOException {
        List<TextTrackImpl.Line> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        long[] timing = null;
        StringBuilder text = new StringBuilder();
        String row;
        do {
            row = reader.readLine();
            // The loop runs once more with a null row, so the last cue is flushed even without a
            // trailing blank line.
            if (row == null || row.trim().isEmpty()) {
                if (timing != null && text.length() > 0) {
                    TextTrackImpl.Line line = new TextTrackImpl.Line(timing[0], timing[1], text.toString());
                    lines.add(line);
                    if (listener != null) {
                        listener.onLine(line);
                    }
                }
                timing = null;
                text.setLength(0);
            } else if (row.contains("-->")) {
                String[] parts = row.split("-->", 2);
                timing = new long[]{parseTime(parts[0]), parseTime(parts[1])};
                // An end equal to the start passes; in lenient mode the timing is dropped, so the
                // rows that follow are ignored until the next timing line.
                if (timing[0] < 0 || timing[1] < timing[0]) {
                    if (strict) {
                        throw new IOException("Malformed timing: " + row);
                    }
                    timing = null;
                }
            } else if (timing != null) {
                // Rows are trimmed and joined with newlines.
                text.append(text.length() > 0 ? "\n" : "").append(row.trim());
            }
        } while (row != null);
        return lines;
    }

    /**
     * "01:02:03,450", "02:03.450" or "1:02:03.45"; -1 when the text holds no time.
     */
    private static long parseTime(String text) {
        Matcher matcher = TIME.matcher(text.trim());
        // lookingAt anchors only the start, so WebVTT cue settings after the time are ignored.
        if (!matcher.lookingAt()) {
            return -1;
        }
        long hours = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
        // Pads the fraction to milliseconds: "45" becomes "450", so "1:02:03.45" gives ((1 × 60 +
        // 2) × 60 + 3) × 1000 + 450 = 3723450.
        String fraction = (matcher.group(4) + "00").substring(0, 3);
        return ((hours * 60 + Long.parseLong(matcher.group(2))) * 60 + Long.parseLong(matcher.group(3))) * 1000
                + Long.parseLong(fraction);
    }
}
