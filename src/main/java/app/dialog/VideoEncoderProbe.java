/*
 * Picks a video recording size from the real display metrics and the high-quality camcorder
 * profile. For one MIME type it also asks the first matching encoder about frame rate, size and
 * bitrate support. getScreenSize feeds display and profile values into computeSize, which keeps
 * the screen size when it fits the profile and otherwise shrinks it to the profile's bounds. An
 * instance is built per MIME type: its constructor throws when no encoder or capabilities are
 * found, and the query methods read the cached capabilities.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class VideoEncoderProbe {

    /**
     * Frame rate and density pass through unchanged from the inputs.
     */
    private static final class ScreenSize {
        final int densityDpi;
        final int height;
        final int width;
        final int frameRate;

        ScreenSize(int width, int height, int frameRate, int densityDpi) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.densityDpi = densityDpi;
        }
    }

    private MediaCodecInfo.CodecCapabilities capabilities;
    private MediaCodecInfo codecInfo;
    /**
     * Null when the MIME type is not a video type; the check methods then answer false.
     */
    private MediaCodecInfo.VideoCapabilities videoCapabilities;

    /**
     * Capabilities are read for the given type, which the found encoder supports.
     */
    public VideoEncoderProbe(String mimeType) throws Exception {
        this.codecInfo = findEncoder(mimeType);
        if (this.codecInfo == null) {
            throw new Exception("Codec is not found");
        }
        this.capabilities = this.codecInfo.getCapabilitiesForType(mimeType);
        if (this.capabilities == null) {
            throw new Exception("VideoCapabilities is null");
        }
        this.videoCapabilities = this.capabilities.getVideoCapabilities();
    }

    /**
     * Profile dimensions are swapped in portrait. A size that fits is kept as is; otherwise the
     * side that overshoots more is set to the profile's and the other is scaled from it. For
     * example, a 1920x1200 landscape screen against a 1920x1080 profile gives 1920 * 1080 / 1200 =
     * 1728, so 1728x1080, and a 2400x1080 one gives 1920x864. A zero scaled width or height divides
     * by zero.
     */
    private static ScreenSize computeSize(int screenWidth, int screenHeight, int densityDpi, boolean landscape, int profileWidth, int profileHeight, int profileFrameRate, int percent) {
        // percent scales with integer truncation, for example 1080 * 75 / 100 = 810; getScreenSize
        // passes 100, so no scaling happens there.
        int width = (screenWidth * percent) / 100;
        int height = (screenHeight * percent) / 100;
        // -1 for both means no profile was available, so the scaled screen size is used without a
        // cap.
        if (profileWidth == -1 && profileHeight == -1) {
            return new ScreenSize(width, height, profileFrameRate, densityDpi);
        }
        int maxWidth;
        int maxHeight;
        if (landscape) {
            maxWidth = profileWidth;
        } else {
            maxWidth = profileHeight;
        }
        if (landscape) {
            maxHeight = profileHeight;
        } else {
            maxHeight = profileWidth;
        }
        if (maxWidth >= width && maxHeight >= height) {
            return new ScreenSize(width, height, profileFrameRate, densityDpi);
        }
        // Keep the screen aspect ratio within the profile bounds
        if (width * maxHeight <= height * maxWidth) {
            maxWidth = (width * maxHeight) / height;
        } else {
            maxHeight = (height * maxWidth) / width;
        }
        return new ScreenSize(maxWidth, maxHeight, profileFrameRate, densityDpi);
    }

    /**
     * Returns the first encoder in the system codec list whose supported types match the MIME type
     * ignoring case, or null.
     */
    private MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both getters recompute the whole size, querying the display and the profile again. They
     * return the capped recording size, not the raw display size.
     */
    public static int getScreenHeight(Context context) {
        return getScreenSize(context).height;
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).width;
    }

    private static ScreenSize getScreenSize(Context context) {
        // getRealMetrics reports the full display, including areas used by system bars.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int screenDensity = displayMetrics.densityDpi;
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        CamcorderProfile profile;
        int profileWidth = -1;
        int profileHeight = -1;
        // Defaults used when no profile exists: no size cap and 30 frames per second.
        int profileFrameRate = 30;
        int percent = 100;
        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        if (profile != null) {
            profileWidth = profile.videoFrameWidth;
            profileHeight = profile.videoFrameHeight;
            profileFrameRate = profile.videoFrameRate;
        }
        return computeSize(screenWidth, screenHeight, screenDensity, landscape, profileWidth, profileHeight, profileFrameRate, percent);
    }

    /**
     * Landscape passes width and height as given; any other orientation swaps them. The frame rate
     * must also fall in the supported range.
     */
    public boolean isSizeSupported(int width, int height, int frameRate, int orientation) {
        if (this.capabilities == null || this.videoCapabilities == null) {
            return false;
        }
        // An out-of-range rate is rejected here, before the combined size and rate check.
        if (!this.videoCapabilities.getSupportedFrameRates().contains(frameRate)) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return this.videoCapabilities.areSizeAndRateSupported(width, height, frameRate);
        }
        return this.videoCapabilities.areSizeAndRateSupported(height, width, frameRate);
    }

    /**
     * Scans every supported type of the chosen codec whose name contains "video" and keeps the
     * bitrate ceiling of the last one seen, which need not be the constructor's type; the result
     * is 0 when none match. An exception midway is logged and the value found so far is returned.
     */
    public int getSupportedBitrate() {
        int max = 0;
        try {
            for (String type : this.codecInfo.getSupportedTypes()) {
                if (type.contains("video")) {
                    max = this.codecInfo.getCapabilitiesForType(type).getVideoCapabilities().getBitrateRange().getUpper();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return max;
    }

    /**
     * Checks against the range for the constructor's MIME type, so on a codec with several video
     * types it can disagree with getSupportedBitrate.
     */
    public boolean isBitrateSupported(int bitrate) {
        if (this.capabilities == null || this.videoCapabilities == null) {
            return false;
        }
        return this.videoCapabilities.getBitrateRange().contains(bitrate);
    }
}
