package com.zensalin.screenrecorder.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.zensalin.screenrecorder.App;
import com.zensalin.screenrecorder.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import k3.c_2;

import m3.a_2;

import app.model.IntentRequest;

import v3.b_2;

/**
 * Drives a livestream for ScreenRecorderService. It picks a streamer from the stream URL, then
 * tries each configured resolution until one starts.
 */
public class LivestreamRecorder {
	/**
	 * Maps Surface rotation constants to orientation hints in degrees; for example, ROTATION_90
	 * maps to 0.
	 */
	private static final SparseIntArray orientationHints = new SparseIntArray();

	static {
		orientationHints.append(Surface.ROTATION_0, 90);
		orientationHints.append(Surface.ROTATION_90, 0);
		orientationHints.append(Surface.ROTATION_270, 180);
		orientationHints.append(Surface.ROTATION_180, 270);
	}

	private final ScreenRecorderService service;
	private final WindowManager windowManager;
	/**
	 * Created along with this object, so posted toasts run on the looper of the thread that built
	 * this recorder.
	 */
	private final Handler handler = new Handler();
	private final FirebaseAnalytics analytics;
	private a_2 streamer;

	public LivestreamRecorder(ScreenRecorderService service) {
		this.service = service;
		this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		this.analytics = FirebaseAnalytics.getInstance(service);
	}

	private void logScreenView() {
		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Livestream");
			bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getName());
			this.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void startStream() {
		// An existing streamer goes through y() before a new one replaces the field.
		if (streamer != null && streamer.i())
			streamer.y();
		// An empty URL, or one not starting with "rtmp", selects the o3 streamer with b_2
		// callbacks. Any URL starting with "rtmp" selects the n3 streamer with c_2 callbacks.
		this.streamer = TextUtils.isEmpty(service.streamUrl) || !service.streamUrl.startsWith("rtmp") ? new o3.a_2(service, true, new b_2() {
			@Override
			public void a(long bitrate) {

			}

			@Override
			public void b() {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.disconnect, Toast.LENGTH_SHORT).show());
			}

			// Besides the toast, this ends the whole recording through the service.
			@Override
			public void c(String reason) {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.repair_status_failed, Toast.LENGTH_SHORT).show());
				service.stopRecording();
			}

			@Override
			public void d() {

			}

			@Override
			public void e() {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.authen_error, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void f() {

			}

			@Override
			public void g(String msg) {

			}
		}) : new n3.a_2(service, true, new c_2() {
			@Override
			public void a() {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.authen_error, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void b(String url) {

			}

			@Override
			public void c() {

			}

			@Override
			public void d() {

			}

			// Besides the toast, this ends the whole recording through the service.
			@Override
			public void e(String reason) {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.repair_status_failed, Toast.LENGTH_SHORT).show());
				service.stopRecording();
			}

			@Override
			public void f() {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.disconnect, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void g(long bitrate) {

			}
		});
	}

	protected void pauseStream() {
		if (streamer != null && streamer.i()) {
			streamer.k();
		}
	}

	protected void stopStream() {
		if (streamer != null && streamer.i()) {
			streamer.s();
		}
	}

	/**
	 * Logs analytics, builds a streamer, then tries service.resolutions in order. The first
	 * resolution that passes every step starts streaming and ends the loop.
	 */
	protected void startRecording() {
		this.logScreenView();
		this.startStream();

		// Check we have stream url
		if (TextUtils.isEmpty(service.streamUrl))
			return;

		if (this.streamer == null || this.streamer.i()) return;
		// An empty resolutions array starts nothing and reports nothing.
		for (String mResolution : service.resolutions) {
			try {
				// A resolution the service rejects is skipped, and the next one is tried.
				service.applyResolution(mResolution);
			} catch (Exception e) {
				e.printStackTrace();
				// try another resolution if it has any
				continue;
			}
			int rotation = windowManager.getDefaultDisplay().getRotation();
			int orientation = LivestreamRecorder.orientationHints.get(rotation + 90);
			DisplayMetrics metrics = new DisplayMetrics();
			this.windowManager.getDefaultDisplay().getRealMetrics(metrics);
			IntentRequest intentRequest = App.getInstance().getIntentRequest();
			// Without a stored projection grant the whole attempt stops, not just this resolution.
			if (intentRequest == null || intentRequest.intent == null)
				return;
			this.streamer.t(intentRequest.requestCode, intentRequest.intent);
            // A false result from l() or p() moves on to the next resolution.
            if (!this.streamer.l())
            	continue;
			if (!this.streamer.p(service.recordWidth, service.recordHeight, service.frameRate, service.bitRate, orientation, metrics.densityDpi))
				continue;
			this.streamer.w(service.streamUrl);
			// Reached only after w() was called for this resolution.
			service.startOptionalServices(true);
			break;
		}
	}

	protected void finishToBubbleMenu() {
		if (streamer != null && streamer.i()) {
			streamer.y();
		}

		// The bubble menu service is started before this service stops itself.
		final Intent intent = new Intent(service, BubbleMenuService.class);
		service.startService(intent);
		service.stopSelf();
	}
}
