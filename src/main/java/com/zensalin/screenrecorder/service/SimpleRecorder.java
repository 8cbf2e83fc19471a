/*
 * Records the screen to the service's output file through a ScreenRecorder driven by a
 * MediaProjection. startScreenRecord() builds the projection from the stored permission result and
 * calls tryResolution(0). tryResolution() moves along the service's resolution list: on a
 * synchronous failure or an onError callback it recurses with the next index. On onSuccess it
 * saves that resolution as the preferred one. The projection is shared by every attempt and is
 * released through stopProjection(), which also ends the chain because tryResolution() returns
 * early once the projection is null.
 */
package com.zensalin.screenrecorder.service;

import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.widget.Toast;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import logging.Logger;

import app.model.IntentRequest;

import app.dialog.ScreenRecorder;

public class SimpleRecorder {
	private static final String TAG = SimpleRecorder.class.getSimpleName();

	private final ScreenRecorderService service;
	private ScreenRecorder screenRecorder;
	private MediaProjection mediaProjection;
	/**
	 * Forwarded to setPlaybackCapture() on each ScreenRecorder built in tryResolution(), so a
	 * change takes effect only on the next attempt.
	 */
	private boolean micEnabled = false;
	private final FirebaseAnalytics analytics;

	public SimpleRecorder(ScreenRecorderService service) {
		this.service = service;
		this.analytics = FirebaseAnalytics.getInstance(service);
	}

	private void logScreenView() {
		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SimpleScreenRecorder");
			bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getName());
			this.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * An index past either end of the resolution list releases the projection and returns, which
	 * ends the retry chain.
	 */
	private void tryResolution(final int index) {
		if (index >= service.resolutions.length || index < 0) {
			stopProjection();
			return;
		}
		// The projection is null before startScreenRecord() runs and after stopProjection();
		// either way there is nothing to record from.
		if (mediaProjection == null)
			return;
		try {
			service.applyResolution(service.resolutions[index]);
			try {
				// The previous attempt's recorder is stopped before its replacement is built, and
				// errors here are ignored so the next resolution can still be tried.
				if (screenRecorder != null)
					screenRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			screenRecorder = new ScreenRecorder(service.recordWidth, service.recordHeight, service.densityDpi, service.bitRate, service.frameRate, mediaProjection, service.outputPath);
			screenRecorder.setContext(service);
			screenRecorder.setPlaybackCapture(micEnabled);
			screenRecorder.setCallback(new ScreenRecorder.RecorderCallback() {

				@Override
				public void onSuccess() {
					if (index >= 0 && index < service.resolutions.length) {
						service.preferences.edit().putString(service.getString(R.string.pref_resolution), service.resolutions[index]).apply();
					}
					stopProjection();
				}

				@Override
				public void onError(Throwable e) {
					// For example, with three resolutions an error at index 1 retries at index 2;
					// a further error at index 2 has no next entry, so recording is stopped and an
					// error message is shown.
					if (index + 1 < service.resolutions.length) {
						tryResolution(index + 1);
					} else {
						stopProjection();
						Toast.makeText(service.getApplicationContext(), service.getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
						service.isRecording = true;
						service.stopRecording();
					}
				}
			});

			boolean useMpeg4 = service.preferences.getBoolean(service.getString(R.string.pref_enable_fix_gs), false);
			boolean audioEnable = service.preferences.getBoolean(service.getString(R.string.pref_audio_record_enable), true);

			screenRecorder.setUseMpeg4(useMpeg4);
			screenRecorder.setAudioEnabled(audioEnable);

			screenRecorder.start();
			service.startOptionalServices(true);
		} catch (Throwable e) {
			e.printStackTrace();
			if (index + 1 < service.resolutions.length) {
				tryResolution(index + 1);
			} else {
				stopProjection();
				Toast.makeText(service.getApplicationContext(), service.getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void stopProjection() {
		try {
			if (mediaProjection != null)
				mediaProjection.stop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The field is cleared even if stop() throws, so tryResolution() will not run again on
		// this projection.
		mediaProjection = null;
	}

	protected void pauseRecording() {
		if (screenRecorder != null) {
			screenRecorder.pause();
		}
	}

	protected void resumeRecording() {
		if (screenRecorder != null) {
			screenRecorder.resume();
		}
	}

	public void setMicEnabled(boolean enable) {
		this.micEnabled = enable;
	}

	/**
	 * Returns quietly when no permission result is stored; any exception while building the
	 * projection or starting the first attempt shows the recording error message.
	 */
	public void startScreenRecord() {
		try {
			this.logScreenView();
			Logger.debug(TAG, "startScreenRecord");

			IntentRequest intentRequest = App.getInstance().getIntentRequest();
			if (intentRequest == null || intentRequest.intent == null)
				return;

			mediaProjection = service.mediaProjectionManager.getMediaProjection(intentRequest.resultCode, intentRequest.intent);
			tryResolution(0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(service.getApplicationContext(), service.getString(R.string.dialog_recording_error_media_recorder), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The recorder is stopped before the projection it captures from is released.
	 */
	protected void stopRecording() {
		if (screenRecorder != null) {
			screenRecorder.stop();
		}

		stopProjection();
	}
}
