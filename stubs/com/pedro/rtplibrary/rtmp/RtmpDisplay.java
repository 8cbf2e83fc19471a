/*
 * Unlike RootEncoder, success here means only a TCP connect; the bitrate, disconnect and auth
 * callbacks never fire.
 */
package com.pedro.rtplibrary.rtmp;

import android.content.Context;

import com.pedro.rtmp.utils.ConnectCheckerRtmp;
import com.pedro.rtplibrary.base.DisplayBase;

/** Stand-in for RootEncoder's RTMP display streamer: see DisplayBase. */
public class RtmpDisplay extends DisplayBase {
    private final ConnectCheckerRtmp connectChecker;

    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp connectChecker) {
        super(context, useOpengl, 1935);
        this.connectChecker = connectChecker;
    }

    @Override
    protected void onConnectionStarted(String url) {
        connectChecker.onConnectionStartedRtmp(url);
    }

    @Override
    protected void onConnectionSuccess() {
        connectChecker.onConnectionSuccessRtmp();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        connectChecker.onConnectionFailedRtmp(reason);
    }
}
