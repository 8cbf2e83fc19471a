/*
 * Records the screen directly with a MediaRecorder whose input surface backs a virtual display
 * created from the MediaProjection. startRecording applies resolutions[resolutionIndex], tries
 * each ScreenRecorder.AUDIO_SOURCES entry with audio, then each again without audio, and warns
 * when only a silent recorder started. Failures go to onError, which is also the MediaRecorder
 * error listener: it advances resolutionIndex and restarts with the saved pendingIntent, or gives
 * up with a toast. resolutionIndex and pendingIntent are the state shared across these retries,
 * and stopMediaRecorder saves the current resolution to preferences whenever it tears down a
 * recorder.
 */
package com.zensalin.screenrecorder.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.utils.AppLog;
import com.zensalin.screenrecorder.recorder.ScreenRecorder;

public class StableScreenRecorderService extends ScreenRecorderService implements MediaRecorder.OnErrorListener {
    private static final String TAG = StableScreenRecorderService.class.getSimpleName();
    /**
     * Maps display rotation constants to an orientation hint in degrees.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private WindowManager windowManager;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Persists across startRecording calls, so each retry after onError uses the next entry; once
     * set to resolutions.length, later startRecording calls return early.
     */
    private int resolutionIndex = 0;
    /**
     * The last intent given to startRecording, reused by onError to retry.
     */
    private Intent pendingIntent = null;

    /**
     * Builds, prepares and starts one recorder for the given audio source and returns true only
     * when start() returned; any exception tears down the recorder and virtual display and returns
     * false, leaving mediaRecorder null.
     */
    private boolean createMediaRecorder(int audioSource, boolean recordAudio) {
        AppLog.debug(TAG, "createMediaRecorder, audioSource=" + audioSource + ", recordAudio=" + recordAudio);
        // Any recorder left from a previous attempt is stopped and released first.
        stopMediaRecorder(audioSource);

        boolean ret = false;
        try {
            boolean useGsFix = preferences.getBoolean(getString(R.string.pref_enable_fix_gs), false);
            boolean isAudioEnabled = preferences.getBoolean(getString(R.string.pref_audio_record_enable), true);
            mediaRecorder = new MediaRecorder();
            // Audio is added only when the caller asks for it and the preference allows it;
            // MediaRecorder requires the sources to be set before the output format, and the
            // encoders after it.
            if (recordAudio && isAudioEnabled)
                mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputFile);
            mediaRecorder.setVideoSize(width, height);
            // The GS fix preference switches the video encoder from H.264 to MPEG-4 SP.
            if (useGsFix)
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            else
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (recordAudio && isAudioEnabled) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Mono AAC at 44.1 kHz and 64 kbit/s.
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(64000);
                mediaRecorder.setAudioChannels(1);
            }
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(frameRate);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);
            mediaRecorder.setOnErrorListener(this);
            // prepare() must come before getSurface(), and the virtual display is attached before
            // start() so frames reach the encoder.
            mediaRecorder.prepare();
            // With no projection the recorder still starts, but no display feeds it.
            if (mediaProjection != null) {
                virtualDisplay = mediaProjection.createVirtualDisplay("MainActivity",
                        width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
            }
            mediaRecorder.start();
            ret = true;
            AppLog.debug(TAG, "createMediaRecorder, audioSource=" + audioSource + " return " + ret);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
            // Nulls mediaRecorder, which is how startRecording sees that this source failed.
            stopMediaRecorder(audioSource);
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }
        return ret;
    }

    /**
     * audioSource is only logged. Stop and release are guarded separately so a failing stop, such
     * as on a recorder that never started, still lets release run.
     */
    private void stopMediaRecorder(int audioSource) {
        AppLog.debug(TAG, "stopMediaRecorder, audioSource=" + audioSource + ", mMediaRecorder=" + mediaRecorder);
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder = null;
            if (resolutionIndex < resolutions.length && resolutionIndex >= 0)
                preferences.edit().putString(getString(R.string.pref_resolution), resolutions[resolutionIndex]).apply();
        }
    }

    /**
     * The display is released before the projection is stopped; both fields are nulled so repeated
     * calls do nothing.
     */
    private void releaseResources() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        try {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void pauseRecording() {
        // MediaRecorder.pause and resume exist only from API 24 (N); below that these calls are
        // skipped.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mediaRecorder.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void resumeRecording() {
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mediaRecorder.resume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void startRecording(Intent intent) {
        // Saved first so onError can retry with the same intent.
        this.pendingIntent = intent;
        boolean fail = true;
        try {
            AppLog.debug(TAG, "startScreenRecord");
            final int resultCode = intent.getIntExtra("com.zensalin.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", 0);
            // Any display and projection from a previous attempt are released before a new
            // projection is obtained.
            releaseResources();
            mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
            if (mediaProjection != null) {
                // This return skips the fail check below, so an exhausted index ends quietly
                // without calling onError again.
                if (resolutionIndex < 0 || resolutionIndex >= resolutions.length)
                    return;
                applyResolution(resolutions[resolutionIndex]);
                // First pass records audio; the loop stops at the first source whose recorder
                // starts.
                for (int audioSource : ScreenRecorder.AUDIO_SOURCES) {
                    if (createMediaRecorder(audioSource, true)) {
                        break;
                    }
                }
                // Still null only when every source failed, because each failed attempt nulls
                // mediaRecorder; the second pass records video alone.
                if (mediaRecorder == null) {
                    for (int audioSource : ScreenRecorder.AUDIO_SOURCES) {
                        if (createMediaRecorder(audioSource, false)) {
                            break;
                        }
                    }
                    if (mediaRecorder != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.warning_mic_busy), Toast.LENGTH_SHORT).show();
                    }
                }
                if (mediaRecorder != null) {
                    // Marked active only on API 24+, the same level pauseRecording and
                    // resumeRecording require.
                    setRecordingActive(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
                    fail = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers a null projection, both passes failing and thrown exceptions. Example: with two
        // resolutions, a failure at index 0 moves to 1 and retries; a second failure makes it 2,
        // which is not below 2, so the toast shows.
        if (fail)
            onError(null, -1, -1);
    }

    @Override
    protected void stopRecording() {
        AppLog.info(TAG, "stopScreenRecord");
        // The 0 is only used for logging.
        stopMediaRecorder(0);
        releaseResources();
        releaseService();
        startService(new Intent(this, BubbleMenuService.class));
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // createMediaRecorder reads rotation through this, so onCreate must run before
        // startRecording.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Retry with the next resolution
        ++resolutionIndex;
        if (resolutionIndex < resolutions.length && pendingIntent != null)
            startRecording(pendingIntent);
        else {
            // Clamping to the length keeps later startRecording calls on the early return.
            resolutionIndex = resolutions.length;
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
        }
    }
}
