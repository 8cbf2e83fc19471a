/*
 * Records the screen by handing the projection and the inherited width, height, dpi, bit rate,
 * frame rate and output file to a ScreenRecorder, trying the entries of resolutions in order from
 * index 0 until one starts. A failure, whether thrown while starting or reported through the
 * recorder's onError callback, moves on to the next index; when none is left a toast reports the
 * error. On success the working resolution string is saved in preferences. Pause and resume
 * delegate to the current recorder, and stop also releases the service, relaunches
 * BubbleMenuService and stops itself.
 */
package com.zensalin.screenrecorder.service;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.widget.Toast;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.utils.AppLog;
import com.zensalin.screenrecorder.recorder.ScreenRecorder;

public class SimpleScreenRecorderService extends ScreenRecorderService {
    private static final String TAG = SimpleScreenRecorderService.class.getSimpleName();
    private ScreenRecorder recorder;

    /**
     * An index out of range returns without a toast, which is what ends the retry chain; each
     * retry recurses with index + 1, so the depth is bounded by resolutions.length.
     */
    private void tryStartRecording(final Intent intent, final int index) {
        if (index >= resolutions.length || index < 0)
            return;

        final int resultCode = intent.getIntExtra("com.zensalin.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", 0);
        // A projection is requested again on every attempt from the same intent, with result code
        // 0 if the extra is missing; a null projection ends the attempt silently.
        MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
        if (mediaProjection != null) {
            try {
                // Runs before the ScreenRecorder is built, so anything it sets is what the
                // constructor receives.
                applyResolution(resolutions[index]);

                // A recorder from an earlier attempt is released first; errors there are only
                // printed so they cannot abort the new attempt.
                try {
                    if (recorder != null && recorder.isAlive())
                        recorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recorder = new ScreenRecorder(
                        width, height, dpi, bitRate, frameRate, mediaProjection, outputFile);
                recorder.attach(this);
                recorder.setCallback(new ScreenRecorder.Callback() {
                    @Override
                    public void onSuccess() {
                        // Example: if index 0 failed and index 1 succeeded, resolutions[1] is
                        // saved under pref_resolution.
                        if (index >= 0 && index < resolutions.length)
                            preferences.edit().putString(getString(R.string.pref_resolution), resolutions[index]).apply();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Example: with three resolutions, an error at index 2 gives newIndex 3,
                        // which is not below 3, so the toast is shown instead of a retry.
                        int newIndex = index + 1;
                        if (newIndex < resolutions.length) // Try another resolution
                            tryStartRecording(intent, newIndex);
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
                    }
                });

                // Read on every attempt; the GS fix defaults to off and audio defaults to on.
                boolean useGsFix = preferences.getBoolean(getString(R.string.pref_enable_fix_gs), false);
                boolean recordAudio = preferences.getBoolean(getString(R.string.pref_audio_record_enable), true);
                recorder.setFixGsEnabled(useGsFix);
                recorder.setAudioEnabled(recordAudio);
                recorder.start();
                // Reached only when start() returned without throwing.
                setRecordingActive(true);
            } catch (Throwable e) {
                e.printStackTrace();
                // Same fallback as the callback's onError: try the next resolution, or toast once
                // the list is exhausted.
                int newIndex = index + 1;
                if (newIndex < resolutions.length) // Try another resolution
                    tryStartRecording(intent, newIndex);
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void pauseRecording() {
        if (recorder != null)
            recorder.pause();
    }

    @Override
    protected void resumeRecording() {
        if (recorder != null)
            recorder.resume();
    }

    @Override
    protected void startRecording(Intent intent) {
        try {
            AppLog.debug(TAG, "startScreenRecord");
            // The chain always starts at index 0.
            tryStartRecording(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void stopRecording() {
        // The recorder is released before the service is released; the bubble menu is then started
        // again and this service stops.
        if (recorder != null)
            recorder.release();
        releaseService();
        startService(new Intent(this, BubbleMenuService.class));
        stopSelf();
    }
}
