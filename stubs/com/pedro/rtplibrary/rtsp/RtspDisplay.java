/*
 * Unlike RootEncoder, success here means only a TCP connect; the bitrate, disconnect and auth
 * callbacks never fire.
 */
package com.pedro.rtplibrary.rtsp;

import android.content.Context;

import com.pedro.rtsp.utils.ConnectCheckerRtsp;
import com.pedro.rtplibrary.base.DisplayBase;

/** Stand-in for RootEncoder's RTSP display streamer: see DisplayBase. */
public class RtspDisplay extends DisplayBase {
    private final ConnectCheckerRtsp connectChecker;

    public RtspDisplay(Context context, boolean useOpengl, ConnectCheckerRtsp connectChecker) {
        super(context, useOpengl, 554);
        this.connectChecker = connectChecker;
    }

    @Override
    protected void onConnectionStarted(String url) {
        connectChecker.onConnectionStartedRtsp(url);
    }

    @Override
    protected void onConnectionSuccess() {
        connectChecker.onConnectionSuccessRtsp();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        connectChecker.onConnectionFailedRtsp(reason);
    }
}
