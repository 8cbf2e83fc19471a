/*
 * Records the screen with a MediaRecorder whose input surface is fed by a VirtualDisplay mirroring
 * the MediaProjection. startScreenRecord() builds a new projection, applies the resolution at
 * resolutionIndex, and calls createMediaRecorder() for each audio source, first with the
 * microphone and then without. An async MediaRecorder error, or a failed start, goes through
 * onError(), which advances resolutionIndex and starts again until the list runs out.
 * stopMediaRecorder() saves the current resolution as the preferred one whenever it releases a
 * recorder.
 */
package com.zensalin.screenrecorder.service;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger;

import app.model.IntentRequest;

import app.dialog.ScreenRecorder;

public class StableRecorder implements MediaRecorder.OnErrorListener {
	private static final String TAG = StableRecorder.class.getSimpleName();
	private static final SparseIntArray orientationHints = new SparseIntArray();

	static {
		orientationHints.append(Surface.ROTATION_0, 90);
		orientationHints.append(Surface.ROTATION_90, 0);
		orientationHints.append(Surface.ROTATION_270, 180);
		orientationHints.append(Surface.ROTATION_180, 270);
	}

	private final ScreenRecorderService service;
	private WindowManager windowManager;
	private MediaRecorder mediaRecorder;
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;
	/**
	 * Index into service.resolutions. Only onError() changes it, by advancing it or by clamping it
	 * to the list length once every entry has failed.
	 */
	private int resolutionIndex = 0;
	private final FirebaseAnalytics analytics;

	public StableRecorder(ScreenRecorderService service) {
		this.service = service;
		this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		this.analytics = FirebaseAnalytics.getInstance(service);

		this.logScreenView();
	}

	/**
	 * Returns true once the recorder has started. On any exception it releases the virtual display
	 * and the recorder and returns false, so the caller can try the next audio source.
	 */
	private boolean createMediaRecorder(final int audioSource, final boolean useMic) {
		Logger.debug(TAG, "createMediaRecorder, audioSource=" + audioSource + ", recordAudio=" + useMic);
		// Any recorder left from an earlier attempt is released before a new one is built.
		stopMediaRecorder(audioSource);
		try {
			boolean useMpeg4 = service.preferences.getBoolean(service.getString(R.string.pref_enable_fix_gs), false);
			boolean audioEnable = service.preferences.getBoolean(service.getString(R.string.pref_audio_record_enable), true);

			// Create MediaRecorder object
			mediaRecorder = new MediaRecorder();
			// SetAudioSource and SetVideoSource must be done before setOutputFormat
			if (useMic && audioEnable) {
				mediaRecorder.setAudioSource(audioSource);
			}
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setOutputFile(service.outputPath);
			mediaRecorder.setVideoSize(service.recordWidth, service.recordHeight);
			if (useMpeg4) {
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			} else {
				mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}
			// Audio encoder settings are applied only when an audio source was set above: AAC at
			// 44100 Hz, 128000 bit/s, one channel.
			if (useMic && audioEnable) {
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mediaRecorder.setAudioSamplingRate(44100);
				mediaRecorder.setAudioEncodingBitRate(128000);
				mediaRecorder.setAudioChannels(1);
			}
			mediaRecorder.setVideoEncodingBitRate(service.bitRate);
			mediaRecorder.setVideoFrameRate(service.frameRate);
			int rotation = windowManager.getDefaultDisplay().getRotation();
			int orientation = orientationHints.get(rotation + 90);
			mediaRecorder.setOrientationHint(orientation);
			// Errors reported later by this recorder go to onError(), which retries at the next
			// resolution.
			mediaRecorder.setOnErrorListener(this);

			// The recorder's input surface can be used only after prepare(). The virtual display
			// is then created to render the mirrored screen into it, and start() comes last.
			mediaRecorder.prepare();
			// Without a projection the recorder still starts, but no display feeds its surface.
			if (mediaProjection != null) {
				// Create new virtualDisplay with proper params
				virtualDisplay = mediaProjection.createVirtualDisplay("123ScreenRecorder", service.recordWidth, service.recordHeight,
						service.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(),
						null, null);
			}

			mediaRecorder.start();
			Logger.debug(TAG, "createMediaRecorder, audioSource=" + audioSource + " return true");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		stopMediaRecorder(audioSource);
		return false;
	}

	private void logScreenView() {
		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "StableScreenRecorder");
			bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getName());
			this.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The audio source argument is used only in the log message.
	 */
	private void stopMediaRecorder(final int audioSource) {
		Logger.debug(TAG, "stopMediaRecorder, audioSource=" + audioSource + ", mMediaRecorder=" + mediaRecorder);
		if (mediaRecorder != null) {
			// The listener is detached first, so an error from the recorder being torn down does
			// not trigger onError()'s retry.
			mediaRecorder.setOnErrorListener(null);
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

			// This runs whenever a recorder object existed, including cleanup after a failed setup
			// in createMediaRecorder(). It is skipped once onError() has clamped the index to the
			// list length.
			if (resolutionIndex < service.resolutions.length && resolutionIndex >= 0) {
				service.preferences.edit().putString(service.getString(R.string.pref_resolution), service.resolutions[resolutionIndex]).apply();
			}
		}
	}

	protected void pauseRecording() {
		// MediaRecorder.pause() and resume() exist only from API 24 (N), so on older devices these
		// calls do nothing.
		if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				mediaRecorder.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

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
	public void onError(MediaRecorder mr, int what, int extra) {
		if (++resolutionIndex < service.resolutions.length) {
			startScreenRecord();
		} else {
			resolutionIndex = service.resolutions.length;
			Toast.makeText(service.getApplicationContext(), service.getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
			service.isRecording = true;
			service.stopRecording();
		}
	}

	/**
	 * The error flag stays true unless a recorder starts. A null projection, an exception, or
	 * every audio source failing both with and without the microphone all lead to onError() and
	 * the next resolution.
	 */
	protected void startScreenRecord() {
		boolean error = true;
		try {
			Logger.debug(TAG, "startScreenRecord");
			// Releases the previous attempt's display and projection; the old recorder itself is
			// released inside createMediaRecorder().
			releaseProjection();

			IntentRequest intentRequest = App.getInstance().getIntentRequest();
			if (intentRequest == null || intentRequest.intent == null)
				return;

			mediaProjection = service.mediaProjectionManager.getMediaProjection(intentRequest.resultCode, intentRequest.intent);

			// A missing projection falls through to the error handling below
			if (mediaProjection != null) {
				if (resolutionIndex < 0 || resolutionIndex >= service.resolutions.length)
					return;
				service.applyResolution(service.resolutions[resolutionIndex]);
				// The first audio source for which the recorder starts ends the loop.
				for (int i = 0; i < ScreenRecorder.AUDIO_SOURCES.length; ++i) {
					if (createMediaRecorder(ScreenRecorder.AUDIO_SOURCES[i], true)) {
						break;
					}
				}

				if (mediaRecorder == null) { // Retry without microphone
					for (int i = 0; i < ScreenRecorder.AUDIO_SOURCES.length; ++i) {
						if (createMediaRecorder(ScreenRecorder.AUDIO_SOURCES[i], false)) {
							break;
						}
					}

					if (mediaRecorder != null) { // Success without microphone
						Toast.makeText(service.getApplicationContext(), service.getString(R.string.warning_mic_busy), Toast.LENGTH_SHORT).show();
					}
				}

				if (mediaRecorder != null) {
					// The argument is true on API 24 and above, the same level that
					// pauseRecording() and resumeRecording() require.
					service.startOptionalServices(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
					error = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (error)
			onError(null, -1, -1);
	}

	/**
	 * Teardown order is the virtual display first, then the recorder, then the projection.
	 */
	protected void stopScreenRecord() {
		Logger.info(TAG, "stopScreenRecord");

		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}

		// The audio source argument matters only for logging.
		this.stopMediaRecorder(MediaRecorder.AudioSource.DEFAULT);

		try {
			if (mediaProjection != null) {
				mediaProjection.stop();
				mediaProjection = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves any MediaRecorder untouched; createMediaRecorder() and stopMediaRecorder() handle it.
	 */
	protected void releaseProjection() {
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}

		try {
			if (mediaProjection != null) {
				mediaProjection.stop();
				mediaProjection = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
