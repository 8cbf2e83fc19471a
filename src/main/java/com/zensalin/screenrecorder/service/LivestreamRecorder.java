/*
 * Runs a screen capture as a live stream to the service's stream URL, using an RTMP streamer for
 * URLs that start with "rtmp" and an RTSP streamer otherwise. startRecording() logs an analytics
 * screen view, builds a fresh streamer through startStream(), and then walks the service's
 * resolution list until one entry can be applied and prepared, at which point the stream starts.
 * Connection callbacks post toasts through a shared Handler, and a failed connection ends the
 * session through service.stopRecording(). pauseStream() and resumeStream() act only while
 * streaming, and finishToBubbleMenu() stops the stream and hands control to the bubble menu
 * service.
 */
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

import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.base.DisplayBase;
import com.pedro.rtplibrary.rtmp.RtmpDisplay;
import com.pedro.rtplibrary.rtsp.RtspDisplay;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;

import app.model.IntentRequest;

public class LivestreamRecorder {
	/**
	 * Maps each Surface rotation constant to a degree value, shared by every instance of this
	 * class.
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
	 * Created without a Looper argument, so it is bound to the thread that constructs this
	 * recorder. Every toast below is posted through it, so it runs on that thread and not on the
	 * thread that invoked the callback.
	 */
	private final Handler handler = new Handler();
	private final FirebaseAnalytics analytics;
	/**
	 * Null until the first startRecording() call, and replaced by a new instance on each later
	 * call.
	 */
	private DisplayBase streamer;

	public LivestreamRecorder(ScreenRecorderService service) {
		this.service = service;
		this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		this.analytics = FirebaseAnalytics.getInstance(service);
	}

	/**
	 * Any Throwable is caught and printed, so an analytics failure never stops recording from
	 * starting.
	 */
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

	/**
	 * Only creates the streamer and attaches its callbacks; nothing connects until
	 * startRecording() calls startStream(url) on it.
	 */
	private void startStream() {
		// An existing streamer is stopped before a new one replaces the field.
		if (streamer != null && streamer.isStreaming())
			streamer.stopStream();
		// An empty URL, or one not starting with "rtmp", selects the RTSP streamer. Any URL
		// starting with "rtmp" selects the RTMP streamer.
		this.streamer = TextUtils.isEmpty(service.streamUrl) || !service.streamUrl.startsWith("rtmp") ? new RtspDisplay(service, true, new ConnectCheckerRtsp() {
			@Override
			public void onNewBitrateRtsp(long bitrate) {

			}

			@Override
			public void onDisconnectRtsp() {
				// A disconnect shows a message only; unlike a connection failure, it does not stop
				// the service's recording.
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.disconnect, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onConnectionFailedRtsp(String reason) {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.repair_status_failed, Toast.LENGTH_SHORT).show());
				// A failed connection also ends the whole session on the service, not just this
				// stream.
				service.stopRecording();
			}

			@Override
			public void onConnectionSuccessRtsp() {

			}

			@Override
			public void onAuthErrorRtsp() {
				// An authentication error shows a message but leaves the session running.
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.authen_error, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onAuthSuccessRtsp() {

			}

			@Override
			public void onConnectionStartedRtsp(String msg) {

			}
		}) : new RtmpDisplay(service, true, new ConnectCheckerRtmp() {
			@Override
			public void onAuthErrorRtmp() {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.authen_error, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onConnectionStartedRtmp(String url) {

			}

			@Override
			public void onAuthSuccessRtmp() {

			}

			@Override
			public void onConnectionSuccessRtmp() {

			}

			@Override
			public void onConnectionFailedRtmp(String reason) {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.repair_status_failed, Toast.LENGTH_SHORT).show());
				service.stopRecording();
			}

			@Override
			public void onDisconnectRtmp() {
				handler.post(() -> Toast.makeText(service.getApplicationContext(), R.string.disconnect, Toast.LENGTH_SHORT).show());
			}

			@Override
			public void onNewBitrateRtmp(long bitrate) {

			}
		});
	}

	/**
	 * Does nothing if no streamer exists yet or it is not streaming.
	 */
	protected void pauseStream() {
		if (streamer != null && streamer.isStreaming()) {
			streamer.pauseRecord();
		}
	}

	protected void resumeStream() {
		if (streamer != null && streamer.isStreaming()) {
			streamer.resumeRecord();
		}
	}

	/**
	 * The analytics event and the new streamer are created before the URL check, so an empty URL
	 * still leaves an unstarted RTSP streamer in the field.
	 */
	protected void startRecording() {
		this.logScreenView();
		this.startStream();

		// Check we have stream url
		if (TextUtils.isEmpty(service.streamUrl))
			return;

		// startStream() stopped any running streamer, so a fresh streamer normally passes this
		// check.
		if (this.streamer == null || this.streamer.isStreaming()) return;
		// Entries are tried in order, and the first one that applies and prepares is the one
		// streamed. For example, if applyResolution throws for the first entry and both prepares
		// succeed for the second, the stream runs at the second. If every entry fails, the loop
		// ends with nothing started and no message shown.
		for (String resolution : service.resolutions) {
			try {
				service.applyResolution(resolution);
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
			// A missing permission result returns from the whole method, so no later resolution is
			// tried.
			if (intentRequest == null || intentRequest.intent == null)
				return;
			// Gives the screen capture permission result to the streamer, which must happen before
			// the prepare calls below.
			this.streamer.setIntentResult(intentRequest.resultCode, intentRequest.intent);
            // A false result from prepareAudio() or prepareVideo() moves on to the next resolution.
            if (!this.streamer.prepareAudio())
            	continue;
			// Width, height, frame rate and bit rate come from the service fields that
			// applyResolution() just set; density comes from the real display metrics.
			if (!this.streamer.prepareVideo(service.recordWidth, service.recordHeight, service.frameRate, service.bitRate, orientation, metrics.densityDpi))
				continue;
			this.streamer.startStream(service.streamUrl);
			// Reached only after startStream() was called for this resolution.
			service.startOptionalServices(true);
			break;
		}
	}

	/**
	 * The stream is stopped first, then the bubble menu service is started, and finally this
	 * service stops itself.
	 */
	protected void finishToBubbleMenu() {
		if (streamer != null && streamer.isStreaming()) {
			streamer.stopStream();
		}

		final Intent intent = new Intent(service, BubbleMenuService.class);
		service.startService(intent);
		service.stopSelf();
	}
}
